/*
 * Reacts to the screen turning on and off while running. Screen off sends a broadcast whose
 * action, extra key and extra value are decoded from resources on each call, and screen on starts
 * PsaService with the start-foreground action. onCreate registers the screen receiver and starts
 * WakeupServiceKeep unless that service's isRunning flag is already set; onDestroy unregisters the
 * receiver. The static fields act as shared state between services: agentName and versionTag are
 * joined into the header value that HttpGiveMeTheSongListService sends with its requests.
 */
package com.ralrilix.se_v2.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import app.data.CryptoUtil;

import com.ralrilix.se_v2.R;

public class KeepPublikStringService extends Service {

    public static int playlistPosition = -1;
    private CryptoUtil helper;
    public static int maxVolumeStep = 2;

    public static String versionTag;
    public static String agentName;

    public static int statusCode;

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, so this receiver
     * works only between onCreate and onDestroy.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                broadcastStopServices();
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                startPsaService();
            }
        }
    };

    private void startPsaService(){
        // Uses the same start-foreground action string that HandCoverService.onStartCommand checks
        // for.
        Intent intent = new  Intent("com.marothiatechs.foregroundservice.action.startforeground");
        intent.setClass(this, PsaService.class);
        startService(intent);
    }

    private void startWakeupService(){
        // Skips the start request while WakeupServiceKeep reports itself running.
        if(!WakeupServiceKeep.isRunning) {
            Intent intent = new Intent();
            intent.setClass(this, WakeupServiceKeep.class);
            startService(intent);
        }
    }

    private void broadcastStopServices(){
        // The three values are decoded again on every screen-off rather than cached. A is the
        // action and C is the key under which B is stored.
        String broadcastA = CryptoUtil.decrypt(getString(R.string.strMaStopServiceA));
        String broadcastB = CryptoUtil.decrypt(getString(R.string.strMaStopServiceB));
        String broadcastC = CryptoUtil.decrypt(getString(R.string.strMaStopServiceC));
        Intent servicesBroadCast = new Intent(broadcastA);
        servicesBroadCast.putExtra(broadcastC,broadcastB);
        sendBroadcast(servicesBroadCast);
    }

    public KeepPublikStringService() {
        new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if(intent.getStringExtra("message") == "6") {
                    startWakeupService();
                }
            }
        };

        new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String message=intent.getStringExtra("message");
                if(message.contains("StopServices")) {
                }
            }
        };

        new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String message    = intent.getStringExtra("message");
                if(message.contains("StopService")) {
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new CryptoUtil(this);
        String separator = CryptoUtil.decrypt(getString(R.string.strCanner));

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        audioManager =(AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // One filter covers both actions, so a single receiver and a single unregister handle
        // them.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenFilter);
        // Called after the receiver is registered, so the screen events are watched from the first
        // start on.
        startWakeupService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // screenReceiver was registered in onCreate.
        unregisterReceiver(screenReceiver);
    }
}
