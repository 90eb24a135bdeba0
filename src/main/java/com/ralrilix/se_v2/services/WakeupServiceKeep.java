/*
 * Records in the static isRunning whether an instance of this service exists. onCreate sets it and
 * onDestroy clears it, and any attempt to bind is refused by throwing.
 */
package com.ralrilix.se_v2.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Kept running beside KeepPublikStringService; isRunning tells whether it runs.
 */
public class WakeupServiceKeep extends Service {

    public static boolean isRunning;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }
}
