/*
 * Plays one audio source, passed as the "media" extra of the start intent, while holding music
 * audio focus. onStartCommand reads the source, requests focus and calls preparePlayer, which
 * replaces any earlier player and prepares the new one asynchronously. onPrepared sets
 * MainActivity.counter to 1 and starts playback unless MainActivity.bluetoothListening is set;
 * onError sets counter to 2. Completion stops the service, and onDestroy releases the player and
 * gives up focus. Focus changes pause, duck, release, or resume the player, and bound clients get
 * the service instance through LocalBinder.
 */
package com.ralrilix.se_v2.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ralrilix.se_v2.activitys.MainActivity;

import java.io.IOException;

public class MediaPlayerServiceNew extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
                                                              MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
                                                              MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
                                                              AudioManager.OnAudioFocusChangeListener {

    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    /**
     * preparePlayer reads whatever this holds at the moment it is called, including when a focus
     * gain rebuilds the player.
     */
    public String mediaSource;
    /**
     * Assigned only in requestFocus, which onStartCommand calls on every start; abandonFocus
     * reuses it.
     */
    private AudioManager audioManager;

    public class LocalBinder extends Binder {

        public MediaPlayerServiceNew getService() {

            return MediaPlayerServiceNew.this;
        }
    }

    /**
     * Does nothing if the player is already playing or bluetoothListening is set. A prepared
     * player skipped this way stays idle until a focus gain starts it.
     */
    private void startPlayback() {
        if(!mediaPlayer.isPlaying()) {
            if (!MainActivity.bluetoothListening) {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Passing this same listener releases the focus taken in requestFocus; onDestroy ignores the
     * boolean result.
     */
    private boolean abandonFocus() {

        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);

    }

    private boolean requestFocus() {
        audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A grant also registers this service to receive later focus changes in
        // onAudioFocusChange.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * stop is called only while playing; a prepared but unstarted player is left for release to
     * handle.
     */
    private void stopPlayback() {
        if(mediaPlayer == null) {
            return;
        }
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    public void preparePlayer() {

        // A player left from an earlier start is stopped and released before it is replaced.
        if (mediaPlayer != null) {
            stopPlayback();
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        // The stream type has to be set before preparing, so it comes ahead of setDataSource and
        // prepareAsync.
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(mediaSource);

        } catch (IOException e) {
            e.printStackTrace();
            // Without a data source the player cannot be prepared: prepareAsync would throw.
            this.stopSelf();
            return;
        }

        // Returns at once; onPrepared runs when the player is ready, and onError runs instead if
        // preparing fails.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:

                // A null player means an earlier LOSS released it, so it is rebuilt from
                // mediaSource. The volume is reset to 1.0 to undo a duck.
                if (mediaPlayer == null) preparePlayer();
                else if (!mediaPlayer.isPlaying()) mediaPlayer.start();
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:

                // Focus can be held with no player yet, when the start gave no source.
                if (mediaPlayer == null) break;
                // Permanent loss: the player is released and nulled so that a later gain builds a
                // new one.
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                // Pausing keeps the playback position, so the start on the next gain resumes from
                // it.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                // Ducks to 0.1, a tenth of full volume, until a gain restores 1.0.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // One-shot playback: once the source finishes, the service stops itself.
        stopPlayback();
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null after a focus loss or before any source was given, in which case there is nothing
        // to release.
        if (mediaPlayer != null) {
            stopPlayback();
            mediaPlayer.release();
        }
        abandonFocus();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false below makes MediaPlayer call onCompletion as well, so an error also
        // stops the service.
        MainActivity.counter= 2;
        switch(what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before startPlayback, so it reads 1 even when playback is held back by
        // bluetoothListening.
        MainActivity.counter = 1;
        startPlayback();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent or missing extras throws here and is caught. stopSelf does not return,
            // so focus is still requested, and mediaSource keeps its previous value (null on a
            // first start), which skips preparePlayer.
            mediaSource = intent.getExtras().getString("media");
        } catch (NullPointerException e) {
            stopSelf();
        }

        // Without audio focus nothing is prepared or played.
        if (!requestFocus()) {
            stopSelf();
        }
        else if (mediaSource != null && !mediaSource.isEmpty()) {
            preparePlayer();
        }

        // The default Service result lets the system recreate the service after it is killed.
        return super.onStartCommand(intent, flags, startId);
    }
}
