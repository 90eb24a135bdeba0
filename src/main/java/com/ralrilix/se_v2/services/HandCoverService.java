/*
 * Turns a covered proximity sensor into waking the screen, sending a broadcast limited to this
 * app's package, and bringing MainActivity forward, all from a foreground service with a
 * notification. onCreate finds the sensor, registers the listener, sets sRunning and decodes the
 * broadcast action, key and value from resources. Each covered reading schedules a check 500 ms
 * later, and the check calls wakeAndLaunch only while sRunning is still true. wakeAndLaunch is
 * also gated by the static flags MainActivity.handCoverActive and sSuppressed. onStartCommand's
 * action string either shows the foreground notification or stops the service, and onDestroy
 * clears sRunning and unregisters the listener.
 */
package com.ralrilix.se_v2.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import app.data.CryptoUtil;
import app.data.UserInfoDao;

import com.ralrilix.se_v2.R;
import com.ralrilix.se_v2.activitys.MainActivity;

public class HandCoverService extends Service {

    /**
     * Read by the delayed runnable rather than the sensor callback, so a cover that happens just
     * before onDestroy does nothing once this is cleared.
     */
    public static boolean sRunning;
    /**
     * Reset to false on each onCreate; while it is true, wakeAndLaunch returns without any effect.
     */
    public static boolean sSuppressed;
    private SensorManager sensorManager;
    private CryptoUtil helper;
    /**
     * Action, extra key and extra value of the broadcast sent by wakeAndLaunch, each decoded in
     * onCreate.
     */
    private String broadcastAction;
    private String broadcastValue;
    private String broadcastKey;
    /**
     * Used both as the NotificationChannel id and as the builder's channel, so the notification
     * lands in the channel created just before it.
     */
    private String channelId;

    private SensorEventListener proximityListener;
    private Sensor proximitySensor;

    private void createSensorListener() {
        proximityListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // values[0] is the measured distance, and any reading below the sensor's maximum
                // range counts as covered. For example, with a range of 5.0, a reading of 0.0
                // schedules a check and a reading of 5.0 does not. proximitySensor is non-null
                // here because the listener is registered only when the lookup succeeded.
                if(event.values[0] < proximitySensor.getMaximumRange()) {
                    // Each covered reading posts its own runnable, so several quick readings queue
                    // several checks. Once the first check sets handCoverActive inside
                    // wakeAndLaunch, the later checks do nothing.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 500 ms after the sensor was covered
                            if(HandCoverService.sRunning == true) {
                                wakeAndLaunch();
                            }
                        }
                    }, 500);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
    }

    /**
     * Returns the same drawable on every API level.
     */
    private int getNotificationIcon() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        return R.drawable.notification_icon_60_x_60;
    }

    private void showForegroundNotification() {
        final Intent notificationIntent = new Intent(this, MainActivity.class);
        final Notification notification;

        // On O and later a notification must belong to an existing channel, so the channel is
        // created first with high importance.
        if(MainActivity.sdkVersion >= Build.VERSION_CODES.O){
            // Tapping the notification opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent across calls.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            final NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.strHCS_B), NotificationManager.IMPORTANCE_HIGH);
            final NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(this,channelId)
                    .setContentTitle(getString(R.string.strHCS_B))
                    .setContentText(getString(R.string.strNotificationBothMessenger))
                    .setSmallIcon(getNotificationIcon())
                    .setChannelId(channelId)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
        }else{
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Below O the channel id is ignored, and PRIORITY_MAX stands in for channel
            // importance.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setContentTitle(getString(R.string.strHCS_B));
            notificationBuilder.setTicker(getString(R.string.strHCS_B));
            notificationBuilder.setContentText(getString(R.string.strNotificationBothMessenger));
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSmallIcon(getNotificationIcon());
            notification = notificationBuilder.build();
        }

        // Id 101 identifies the ongoing notification. stopForeground(true) in onStartCommand
        // removes it again.
        startForeground(101, notification);
    }


    /**
     * Runs at most once until MainActivity.onPause clears MainActivity.handCoverActive, as the flag
     * is set before any other step.
     */
    private void wakeAndLaunch() {
        // Both flags must be clear. handCoverActive is set before the wake and the launch, so
        // checks that are still pending see it set and skip.
        if(!MainActivity.handCoverActive && !sSuppressed) {
            MainActivity.handCoverActive = true;
            PowerManager pm = (PowerManager)
                    getSystemService(Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire.
            // Releasing it at once means only the wakeup happens and no lock is held afterwards.
            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock(
                    (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
            wl.acquire();
            wl.release();
            Intent broadcastIntent = new Intent(broadcastAction);
            // setPackage restricts delivery to receivers inside this app.
            broadcastIntent.setPackage(this.getBaseContext().getPackageName());
            broadcastIntent.putExtra(broadcastKey, broadcastValue);
            sendBroadcast(broadcastIntent);
            // With picture-in-picture support, MainActivity is relaunched only while it is in PiP
            // mode; otherwise only the broadcast is sent. Without support it is always launched.
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context.
            if (MainActivity.isPipSupported()) {
                if (MainActivity.inPipMode) {
                    Intent launchIntent = new Intent(this, MainActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
            } else {
                Intent launchIntent = new Intent(this, MainActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            }
        }
    }

    /**
     * SENSOR_DELAY_UI asks for a moderate event rate, enough for a hand passing over the sensor.
     */
    private void registerProximity () {
        sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
    }

    private void unregisterProximity () {
        sensorManager.unregisterListener(proximityListener);
    }

    public HandCoverService() {
        new Handler();
    }

    /**
     * The service is only started, never bound; binding throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandCoverService.sSuppressed = false;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        UserInfoDao userInfoDao = new UserInfoDao(this.getApplicationContext());

        createSensorListener();

        SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Without a proximity sensor no listener is registered, but the service still runs and can
        // show its notification.
        if(proximitySensor != null) {
            registerProximity();
        }

        sRunning = true;
        helper = new CryptoUtil(this);
        broadcastAction = CryptoUtil.decrypt(getString(R.string.strKKBOX_V1_A));
        String broadcastCategory = CryptoUtil.decrypt(getString(R.string.strKKBOX_V1_D));
        broadcastValue = CryptoUtil.decrypt(getString(R.string.strKKBOX_V1_E));
        broadcastKey = CryptoUtil.decrypt(getString(R.string.strHcsA));
        String separator = CryptoUtil.decrypt(getString(R.string.strCanner));
        channelId = getString(R.string.strHCS_A);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HandCoverService.sRunning = false;
        unregisterProximity();
    }

    /**
     * Only the two start and stop action strings are acted on; any other action falls through with
     * no effect. START_REDELIVER_INTENT makes the system redeliver the last intent if the process
     * is killed, so the notification comes back after a restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.startforeground")) {
            showForegroundNotification();
        } else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.stopforeground")) {
            // Removes the notification first; stopSelf then leads to onDestroy, which clears
            // sRunning and unregisters the sensor.
            stopForeground(true);
            stopSelf();
        }
        return START_REDELIVER_INTENT;
    }





}
