/*
 * Covers two services. HttpGiveMeTheSongListService fetches a chart playlist from the catalogue
 * server once created and reports through statics, with retryCount counting attempts up to
 * maxRetries + 1. MediaPlayerServiceNew plays the "media" URL from its start intent on
 * Robolectric's ShadowMediaPlayer. The MediaInfo or exception registered for that URL decides how
 * preparing goes. There is no shared setup, so tests clear playlist and counter themselves before
 * checking them.
 */
package com.ralrilix.se_v2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.ralrilix.se_v2.Host;
import com.ralrilix.se_v2.R;
import com.ralrilix.se_v2.activitys.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import standin.CatalogueServer;
import standin.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class SongListAndPlaybackTest {
    private static final String SONG = "http://127.0.0.1/song.mp3";
    private ShadowMediaPlayer player;

    @Test
    public void songListIsFetchedForARandomChartEntry() throws Exception {
        // The wait below polls for a non-empty playlist, so any value left by an earlier test must
        // be cleared first.
        HttpGiveMeTheSongListService.playlist = null;
        CatalogueServer catalogue = CatalogueServer.start(Host.port(R.string.strHcsBk));
        try {
            Robolectric.buildService(HttpGiveMeTheSongListService.class).create();
            Host.waitFor(() -> HttpGiveMeTheSongListService.playlist != null && !HttpGiveMeTheSongListService.playlist.isEmpty());
        } finally {
            catalogue.stop();
        }

        // The service picks a chart at random, so the expected tracks are looked up by the
        // firstSongId it chose: pl2 gives t4,t5,t1 and pl1 gives t1,t6,t7.
        Map<String, String> charts = Map.of("pl2", "t4,t5,t1", "pl1", "t1,t6,t7");
        String expected = charts.get(HttpGiveMeTheSongListService.firstSongId);
        assertEquals(new HashSet<>(Arrays.asList(expected.split(","))),
                new HashSet<>(Arrays.asList(HttpGiveMeTheSongListService.playlist.split(","))));
        assertEquals("Nova Lane", HttpGiveMeTheSongListService.firstArtist);
        // A first attempt that succeeds leaves retryCount at 1.
        assertEquals(1, HttpGiveMeTheSongListService.retryCount);
    }

    @Test
    public void catalogueDownRetriesThreeTimesThenStops() throws Exception {
        HttpGiveMeTheSongListService.playlist = null;
        // No server is running, so each request fails. The wait ends at maxRetries + 1 attempts,
        // which the assertion fixes at 4: the first try plus three retries.
        Robolectric.buildService(HttpGiveMeTheSongListService.class).create();
        Host.waitFor(() -> HttpGiveMeTheSongListService.retryCount == HttpGiveMeTheSongListService.maxRetries + 1);
        // The pause lets any further attempt show up, so the assertion proves none followed the
        // last one.
        Thread.sleep(300);

        assertEquals(4, HttpGiveMeTheSongListService.retryCount);
        assertNull(HttpGiveMeTheSongListService.playlist);
    }

    @Test
    public void errorReplyCountsAsAFailedSearch() throws Exception {
        HttpGiveMeTheSongListService.playlist = null;
        // A server that answers every request with an error status and no list.
        LicenceServer errors = LicenceServer.start(Host.port(R.string.strHcsBk));
        try {
            Robolectric.buildService(HttpGiveMeTheSongListService.class).create();
            Host.waitFor(() -> HttpGiveMeTheSongListService.retryCount == HttpGiveMeTheSongListService.maxRetries + 1);
        } finally {
            errors.stop();
        }

        assertNull(HttpGiveMeTheSongListService.playlist);
    }

    private ServiceController<MediaPlayerServiceNew> play() {
        // The listener runs for each MediaPlayer the service constructs and keeps the latest
        // shadow in player. EMULATE makes calls in a wrong state behave like a real player instead
        // of failing the test.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            player = shadow;
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerServiceNew.class).putExtra("media", SONG);
        ServiceController<MediaPlayerServiceNew> controller = Robolectric.buildService(MediaPlayerServiceNew.class, intent)
                .create().startCommand(0, 1);
        // onBind is called directly, and the binder's service must hold the URL taken from the
        // intent's "media" extra.
        MediaPlayerServiceNew.LocalBinder binder = (MediaPlayerServiceNew.LocalBinder) controller.get().onBind(intent);
        assertEquals(SONG, binder.getService().mediaSource);
        // Idling the main looper lets the asynchronous prepare and its callbacks run before the
        // player is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void boundServicePlaysTheGivenSource() {
        MainActivity.counter = 0;
        // MediaInfo(60000, 0) gives a 60-second duration and immediate preparation. Playing is
        // expected to raise counter from 0 to 1.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 0));

        play();

        assertEquals(1, MainActivity.counter);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void sourceThatFailsToPrepareReportsAnErrorAndStops() {
        MainActivity.counter = 0;
        // A preparation delay of -1 means preparing never completes, so the error is injected by
        // hand. The test expects counter to end at 2 and the service to stop itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, -1));

        ServiceController<MediaPlayerServiceNew> controller = play();
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        assertEquals(2, MainActivity.counter);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void unreachableSourceStopsTheService() {
        MainActivity.counter = 0;
        // addException makes setting this data source throw, so the service is expected to stop
        // with counter still 0.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("unreachable"));

        ServiceController<MediaPlayerServiceNew> controller = play();

        assertEquals(0, MainActivity.counter);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void secondStartReleasesTheFirstPlayer() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<MediaPlayerServiceNew> controller = play();
        ShadowMediaPlayer first = player;

        // A second start with id 2 must release the first player, leaving its shadow in END, while
        // the newly created player is started.
        controller.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void withoutAudioFocusNothingPlaysAndLosingFocusWithoutAPlayerIsHarmless() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // With focus refused, no MediaPlayer is created, so the create listener never runs and
        // player stays null.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        ServiceController<MediaPlayerServiceNew> controller = play();
        assertNull(player);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // This service gets an empty intent and is granted focus, so it has nothing to play. Both
        // focus losses must then pass without creating a player.
        Robolectric.buildService(MediaPlayerServiceNew.class, new Intent()).create().startCommand(0, 1);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(player);
    }
}
