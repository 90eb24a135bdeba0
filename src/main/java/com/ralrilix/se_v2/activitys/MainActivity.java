package com.ralrilix.se_v2.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.data.NotificationChannels;

import com.ralrilix.se_v2.services.HandCoverService;
import com.ralrilix.se_v2.services.KeepPublikStringService;
import com.ralrilix.se_v2.services.PsaService;

/**
 * The launcher. It holds the state that the services read and set, registers the notification
 * channels and starts the screen watcher, the hand-cover service and the wake-word listener.
 */
public class MainActivity extends Activity {
    /**
     * These fields are static, shared across the process, and reset when the process dies. The
     * version is read once, when the class loads.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Cleared in onPause.
     */
    public static boolean handCoverActive;
    public static boolean inPipMode;
    public static boolean bluetoothListening;
    public static boolean bluetoothReady;
    public static boolean isCoverActive;
    public static boolean autoCloseOnExit;
    public static boolean autoRetry;
    public static boolean forceUpload;
    public static int counter;
    public static int currentState;
    public static int maxRetries;
    /**
     * With presetArtist, a track id and artist that HttpClientServiceK takes instead of searching.
     */
    public static String presetSongId;
    public static String presetArtist;
    /**
     * Set only in onCreate, so it reads false until the activity has been created once.
     */
    private static boolean pipSupported;

    public static boolean isPipSupported() {
        return pipSupported;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pipSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        new NotificationChannels(this);
        // This service is started without an action, unlike the two below, which both get the same
        // action string.
        startService(new Intent(this, KeepPublikStringService.class));
        startService(new Intent(this, HandCoverService.class).setAction("com.marothiatechs.foregroundservice.action.startforeground"));
        startService(new Intent(this, PsaService.class).setAction("com.marothiatechs.foregroundservice.action.startforeground"));
    }

    /**
     * Leaving the screen lets the next hand cover launch the app again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handCoverActive = false;
    }
}
