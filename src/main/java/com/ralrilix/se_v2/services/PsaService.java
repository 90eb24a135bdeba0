/*
 * Runs as a started Android service that listens for a wake word through a keyword-spotting
 * recognizer and, when gesture mode is on, watches the light sensor for a cover-then-uncover hand
 * gesture. onCreate reads the stored settings, decrypts action names, keywords and model file
 * names from string resources, and then builds the recognizer on a background thread in
 * prepareModelAsync, which starts listening once setup succeeds. Recognizer callbacks restart the
 * keyword search through resetRecognizer, and a match can also be gated by checkAudioSamples, a
 * loudness test over the static sample list that SampleRecognizer fills. A confirmed word or
 * gesture wakes the screen, sends a package-scoped broadcast, may bring up MainActivity, and stops
 * the service. stopReceiver can stop the service or rebuild the recognizer from reloaded settings,
 * and onDestroy releases the receiver, the audio callback, the recognizer and the sensor
 * listeners.
 */
package com.ralrilix.se_v2.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import app.data.CryptoUtil;
import app.data.RecognizerSetup;
import app.data.SampleLogger;
import app.data.SampleRecognizer;
import app.data.UserInfoDao;

import com.ralrilix.se_v2.R;
import com.ralrilix.se_v2.activitys.MainActivity;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Receives the recognizer callbacks because setupRecognizer registers this instance with
 * addListener.
 */
public class PsaService extends Service implements RecognitionListener {
    /**
     * Stays null until setupRecognizer runs in the background task, and is replaced each time
     * reloadSettings runs prepareModelAsync again.
     */
    private SampleRecognizer recognizer;

    /**
     * Used only in offline mode: it holds the time of the first match in a burst, and 0 means no
     * burst is pending.
     */
    private long lastDetectTime;

    /**
     * Set in the background task to the directory returned by syncAssets. resetRecognizer and
     * onDestroy delete files ending in fileSuffix from it.
     */
    private File cacheDir;

    /**
     * When true, clearSampleList empties the shared sample list, and onResult makes a match pass
     * checkAudioSamples.
     */
    private boolean clearSamples = true;
    /**
     * When true, setupRecognizer derives the keyword threshold from sensitivityExponent; otherwise
     * it uses Float.MIN_VALUE.
     */
    private boolean highSensitivity = true;
    /**
     * Selects the offline branch in onResult. That branch confirms a match by a repeat within 1.5
     * s before it checks the samples.
     */
    private boolean offlineMode;
    /**
     * Picks which keyword index becomes wakeWord and which branch of checkAudioSamples decides.
     */
    private boolean useSimpleCheck = true;

    /**
     * Loudness bounds used by checkAudioSamples: medium is 65 and low is 40.
     */
    private int mediumVolume = 40 + 25;
    private int lowVolume = 40;
    private int baseVolumeThreshold = 50;
    /**
     * Field initializers run in textual order, so baseVolumeThreshold is already 50 here and this
     * gives 80.
     */
    private int highVolumeThreshold = baseVolumeThreshold + 30;
    /**
     * minOffset is the least gap the loudest sample must have over the average, and it is also the
     * floor for offsetHigh.
     */
    private int minOffset = 6;
    /**
     * Both sides of every comparison are multiplied by this positive value, so it never changes
     * the result of a comparison.
     */
    private int maxVolume = 100;
    /**
     * Recomputed from the stored sensitivity as 17 minus that value, floored at minOffset. A
     * sensitivity of 5 gives 12, and 15 gives 2, which is raised to 6.
     */
    private int offsetHigh = 9;

    /**
     * Settings are always read from the record with id 1L.
     */
    private UserInfoDao dataStore;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private int darkThreshold = 20; // 環境亮度過低 無法執行手勢遮蔽功能
    /**
     * -1 means no baseline has been taken yet. The first light reading becomes the baseline, and
     * unregisterLightListener resets it to -1.
     */
    private float baselineLight = -1;
    private float lightLevel;
    /**
     * 1 after a reading fell below the darkening bound and before the next brightening reading;
     * otherwise 0.
     */
    private int lightState;
    private boolean sensorEnabled;
    private SensorEventListener lightListener;
    private SensorEventListener proximityListener;
    /**
     * Sets a band of plus or minus one quarter around the baseline. With a baseline of 200,
     * readings under 150 count as darker and readings over 250 count as brighter.
     */
    private int lightDivisor = 4;
    private CountDownTimer cooldownTimer;
    /**
     * Cooldown in ms. While cooldownTimer is non-null, a second cover gesture cannot launch the
     * wake-up again.
     */
    private int cooldownDuration = 1000;
    private AudioManager audioManager;
    /**
     * Registered in registerAudioCallback and unregistered in onDestroy.
     */
    private AudioManager.AudioRecordingCallback configCallback;

    /**
     * Filled by splitting decrypted resources on separator. wakeWord reads index 1 or 3 of the
     * Chinese list and index 0 or 1 of the English list, so each list needs at least that many
     * entries.
     */
    private String[] keywordsZh;
    private String[] keywordsEn;
    private String separator;
    /**
     * The name the single keyword search is registered under, and the name used every time
     * listening restarts.
     */
    private String keywordSearch;
    private String dictionaryFile;
    private String languageModelFile;

    /**
     * Static so other classes can test it; it is true from the end of onCreate until onDestroy.
     */
    public static boolean isRunning;

    private String channelId;
    /**
     * Cleared in onCreate. While it is true, onResult only restarts the keyword search and ignores
     * the match.
     */
    public static boolean stopRequested;

    /**
     * Holds the stored sensitivity value. In offline mode, a result equal to the bare wake word
     * returns early when this is 7 or more.
     */
    private int failCount = 0;

    /**
     * Static, so its value carries over from one service instance to the next. The fallback paths
     * in onCreate and reloadSettings scale whatever value it currently holds.
     */
    private static int sensitivityExponent = 7;

    /**
     * Created when the service is constructed on the main thread; showToast posts through it so
     * toasts show on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set false in onDestroy so that a recognizer whose setup finishes later is shut down in
     * onPostExecute instead of started.
     */
    private boolean active = true;

    @Override
    public void onBeginningOfSpeech() {
    }

    // onEndOfSpeech method is called upon proper silence.
    @Override
    public void onEndOfSpeech() {
        // Empties the samples so the next utterance is judged only on its own audio, then restarts
        // the keyword search if another search is active.
        clearSampleList();

        if(!(recognizer.getSearchName().equals(keywordSearch)))
        {
            resetRecognizer(keywordSearch);
        }
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis != null) {
            // The partial text is read and discarded; a match is acted on only in onResult.
            hypothesis.getHypstr();
        }
    }

    // This callback is called when we stop the recognizer.
    @Override
    public void onResult(Hypothesis hypothesis) {
        // A null hypothesis returns at once without restarting any search.
        if (hypothesis != null) {

        }
        else return;

        if(stopRequested)
        {
            resetRecognizer(keywordSearch);
            return;
        }

        String text = hypothesis.getHypstr();

        // Ends listening before the samples are judged; any exception from stop is swallowed.
        if (!offlineMode) {
            try {
                recognizer.stop();
            } catch (Exception e) {
            }
        }

        //need check samples, will get garbage this way
        if ((!offlineMode) && (clearSamples) && !(checkAudioSamples())) {
            // A failed loudness check restarts listening, so the service keeps waiting for the
            // next utterance.
            resetRecognizer(keywordSearch);
            clearSampleList();
            return;
        }

        Intent intent;

        // Example: a first match sets lastDetectTime to now, so the gap is 0 and handling goes on.
        // A result equal to the wake word passes only when failCount is below 7, and a result
        // containing the word twice passes regardless. Any other text restarts the search with the
        // timestamp kept, so a later result 1500 ms or more after it resets the burst.
        if (offlineMode) {
            long currentTime = new Date().getTime();

            if (lastDetectTime == 0) {
                lastDetectTime = currentTime;
            }

            if ((currentTime - lastDetectTime) >= 1500) {//判斷快速重複時間是否超過1.5秒  超過要做的事
                lastDetectTime = 0;
                resetRecognizer(keywordSearch);
                clearSampleList();
                return;
            }

            if (text.equals(wakeWord)) {
                if (failCount >= 7) {//失敗超過7次不喚醒
                    return;
                }
                else {
                    lastDetectTime = 0;
                }
            } else if (!(text.contains(wakeWord + " " + wakeWord))) {
                resetRecognizer(keywordSearch);
                return;
            } else {
                lastDetectTime = 0;
            }

            try {
                recognizer.stop();
            } catch (Exception e) {
            }

            // Offline mode runs the same loudness check after stopping, once the repeat rule has
            // passed.
            if ((clearSamples) && !(checkAudioSamples())) {
                resetRecognizer(keywordSearch);
                clearSampleList();
                return;
            }
        } else if (!(text.contains(wakeWord))) {
            return;
        }

        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, so releasing right away still
        // leaves the screen woken.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire();
        wakeLock.release();
        MainActivity.bluetoothReady = true;
        // setPackage limits delivery to receivers in this app. The action, extra key and value are
        // the strings decrypted in onCreate.
        Intent alarmIntent = new Intent(alarmAction);
        alarmIntent.setPackage(getBaseContext().getPackageName());
        alarmIntent.putExtra(alarmExtraKey, alarmExtraValue);
        sendBroadcast(alarmIntent);

        intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
        MainActivity.isCoverActive = true;
        // Stopping leads to onDestroy, which releases the recognizer, the receiver and the sensor
        // listeners.
        this.stopSelf();
    }


    // An error here means the recognizer could not start listening,
    // mic usually fails here
    @Override
    public void onError(Exception error) {
        // Sends the same broadcast as a match, but with alarmErrorValue as the extra value, before
        // telling the user and stopping.
        Intent alarmIntent = new Intent(alarmAction);
        alarmIntent.setPackage(getBaseContext().getPackageName());
        alarmIntent.putExtra(alarmExtraKey, alarmErrorValue);
        sendBroadcast(alarmIntent);
        showToast("麥克風可能被占用中，無法開啟語音喚醒");
        this.stopSelf();
    }

    // Called on timeout; restart listening for the keyword.
    @Override
    public void onTimeout() {
        // resetRecognizer passes a 10000 ms timeout, so this runs after each quiet period of that
        // length and starts a fresh listen.
        resetRecognizer(keywordSearch);
        clearSampleList();
    }


    /**
     * Creates both sensor listeners. This must run before registerLightListener or
     * registerProximityListener, which pass these fields to the SensorManager.
     */
    private void initListeners() {
        proximityListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // The proximity reading and the sensor range are read but not kept; the gesture is
                // decided by the light listener alone.
                float proxValue = event.values[0];

                float rangeValue = (proximitySensor.getMaximumRange());
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        };

        lightListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                lightLevel = event.values[0];

                // The darkness check applies only before a baseline exists. Once a baseline is
                // set, a dark reading simply counts as darkening.
                if ((lightLevel <= darkThreshold)&&(baselineLight == -1))
                {
                    showToast("環境亮度不足，無法執行 手勢遮蔽 功能");
                    unregisterLightListener();
                    return;
                }

                //1.錄下 初始亮度baseline
                if (baselineLight == -1f) {
                    baselineLight = lightLevel;
                    return;
                }


                //2.如果 下一個sample 有變暗，將狀態改成 變暗 state==1
                if (lightLevel < (baselineLight - (baselineLight / lightDivisor))) {
                    lightState = 1;
                }//check down(dark)
                //3.如果 下一個sample 有變亮，而且 狀態是 變暗的話，才判定是遮蓋手勢已成立
                else if (lightLevel > (baselineLight + (baselineLight / lightDivisor))) {
                    // The cooldown is started before launching so that a second brightening during
                    // the next second cannot launch again.
                    if ((lightState == 1) && (cooldownTimer == null)) {
                        startCooldownTimer();
                        launchWakeUpActivity();
                    }
                    lightState = 0;
                }
                else {
                    return;
                    //it seems in normal level will go here
                }
                baselineLight = lightLevel;
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        };

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws; the service is driven only through onStartCommand.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        lastDetectTime= 0;
        // The flag is set at creation as well as at each wake-up.
        MainActivity.bluetoothReady = true;

        //setup vars
        dataStore = new UserInfoDao(getApplicationContext());

        // The sensitivity below is scaled by language, so the language is read first.
        isEnglish = !Locale.getDefault().getLanguage().equals(
        CryptoUtil.decrypt( getString(R.string.strZh)));

        // Stored settings are applied only when at least one record exists; otherwise the field
        // defaults remain.
        if(dataStore.getCount() > 0)
        {
            //enable light&prox
            sensorEnabled = dataStore.getUserInfo(1L).getGestureMode().equals("1");
            if(sensorEnabled) {
                initListeners();
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                // Light and proximity listeners are registered independently; the toast appears
                // only when there is no light sensor.
                if (lightSensor != null) {
                    registerLightListener();
                }
                else
                {
                    showToast("此裝置不支援手勢遮蔽功能");
                }
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (proximitySensor != null)
                {
                    registerProximityListener();
                }
            }

            // A sensitivity that is not a whole number keeps the defaults here; the block below
            // then stores 7 in its place.
            if(!dataStore.getUserInfo(1L).getSensitivity().matches("\\d+"))
            {
                //use default value
            }
            else {
                // Example: a stored sensitivity of 5 gives a failCount of 5 and an offsetHigh of
                // 17 - 5 = 12.
                failCount = Integer.valueOf(dataStore.getUserInfo(1L).getSensitivity());
                offsetHigh = 17 - Integer.valueOf(dataStore.getUserInfo(1L).getSensitivity());

                if (offsetHigh < minOffset) {
                    offsetHigh = minOffset;
                }
            }

            // A non-numeric sensitivity makes Integer.valueOf throw NumberFormatException, which
            // sends control to the catch block.
            try{
                if(isEnglish)
                {
                    if(Integer.valueOf(dataStore.getUserInfo(1L).getSensitivity()) == null)
                    {
                        //use default value
                    }
                    else {
                        // English scaling: 1 stays 1, and any other value is multiplied by 4.0 and
                        // truncated, so 5 gives 20 and a threshold of 1e-40.
                        sensitivityExponent = Integer.valueOf(dataStore.getUserInfo(1L).getSensitivity());

                        if (sensitivityExponent == 1) {
                            sensitivityExponent = 1;
                        } else {
                            sensitivityExponent = (int) (sensitivityExponent * englishScale);
                        }
                    }
                }
                else
                {
                    if(Integer.valueOf(dataStore.getUserInfo(1L).getSensitivity()) == null)
                    {
                        //use default value
                    }
                    else {
                        // Chinese scaling: 1 stays 1, and any other value becomes value * 100 + 0.
                        // So 5 gives 500, whose threshold text parses to 0 and is raised to
                        // Float.MIN_VALUE.
                        sensitivityExponent = Integer.valueOf(dataStore.getUserInfo(1L).getSensitivity());

                        if (sensitivityExponent == 1) {
                            sensitivityExponent = 1;
                        } else {
                            sensitivityExponent = sensitivityExponent * scaleMultiplier + scaleOffset;
                        }
                    }
                }
            } catch (Exception e) {
                // Stores "7" and scales the exponent currently held. With the default of 7, this
                // gives 28 for English and 700 for Chinese.
                if(isEnglish)
                {
                    dataStore.setSensitivity("7");
                    sensitivityExponent = (int)(sensitivityExponent * englishScale);
                }
                else
                {
                    dataStore.setSensitivity("7");
                    sensitivityExponent = sensitivityExponent * scaleMultiplier + scaleOffset;
                }
            }
        }

        isRunning=true;
        cryptoUtil = new CryptoUtil(this);


        //setup strings

        alarmAction = CryptoUtil.decrypt( getString(R.string.strKKBOX_V1_A));
        // These four strings form the broadcast sent by onResult, launchWakeUpActivity and
        // onError.
        alarmExtraKey = CryptoUtil.decrypt( getString(R.string.strKKBOX_V1_D));
        alarmExtraValue = CryptoUtil.decrypt( getString(R.string.strKKBOX_V1_E) );
        alarmErrorValue = CryptoUtil.decrypt( getString(R.string.strKKBOX_V1_G) );

        stopRequested=false;


        // separator must be decrypted before the keyword lists are split. String.split treats it
        // as a regular expression.
        separator = CryptoUtil.decrypt(getString(R.string.strCanner));
        channelId= CryptoUtil.decrypt(getString(R.string.strPS_A));
        stopServiceAction = CryptoUtil.decrypt( getString(R.string.strMaStopServiceA) );
        stopSelfAction = CryptoUtil.decrypt( getString(R.string.strMaStopServiceB) );
        extraKey = CryptoUtil.decrypt( getString(R.string.strMaStopServiceC) );
        restartSpeechAction = CryptoUtil.decrypt( getString(R.string.strMaRestartSpeech) );
        keywordsZh = CryptoUtil.decrypt( getString(R.string.strPsKey) ).split(separator);
        keywordsEn = CryptoUtil.decrypt( getString(R.string.strPsKeyEn) ).split(separator);
        fileSuffix = CryptoUtil.decrypt( getString(R.string.strPs_A) );
        CryptoUtil.decrypt( getString(R.string.strPS_B) );
        CryptoUtil.decrypt( getString(R.string.strPS_C) );
        CryptoUtil.decrypt( getString(R.string.strPS_D) );
        // Registered only after stopServiceAction, extraKey and the two action values exist,
        // because onReceive compares against them.
        registerReceiver(stopReceiver, new IntentFilter(stopServiceAction));

        // wakeWord must be chosen before prepareModelAsync, since setupRecognizer registers it as
        // the keyword.
        if(isEnglish)
        {
            if(!useSimpleCheck)
            {
                wakeWord= keywordsEn[1];
            }
            else
            {
                wakeWord = keywordsEn[0];
            }
        }
        else
        {
            if(!useSimpleCheck)
            {
                wakeWord= keywordsZh[1];
            }
            else
            {
                wakeWord = keywordsZh[3];
            }

        }


        // keywordSearch is the same for both languages; only the dictionary and the language model
        // differ.
        if(isEnglish)
        {
            dictionaryFile = CryptoUtil.decrypt( getString(R.string.strOffKeyC_En) );
            languageModelFile = CryptoUtil.decrypt( getString(R.string.strOffKeyD_En) );
            keywordSearch = CryptoUtil.decrypt( getString(R.string.strOffKeyB) );
        }
        else
        {
            dictionaryFile = CryptoUtil.decrypt( getString(R.string.strOffKeyC_Zh) );
            languageModelFile = CryptoUtil.decrypt( getString(R.string.strOffKeyD_Zh) );
            keywordSearch = CryptoUtil.decrypt( getString(R.string.strOffKeyB) );
        }

        // Runs last because the background setup reads dictionaryFile, languageModelFile,
        // keywordSearch and wakeWord, and later cleanup reads fileSuffix.
        prepareModelAsync();

        // Init AudioManager and RecordingConfigCallback
        registerAudioCallback();
    }

    /**
     * Runs when stopReceiver gets the restart action. It re-reads only the sensitivity, not the
     * language or gesture mode, and rebuilds the recognizer. Unlike onCreate, it does not check
     * that a record exists first.
     */
    private void reloadSettings()
    {
        if(!dataStore.getUserInfo(1L).getSensitivity().matches("\\d+"))
        {
            //use default value
        }
        else {
            failCount = Integer.valueOf(dataStore.getUserInfo(1L).getSensitivity());
            offsetHigh = 17 - Integer.valueOf(dataStore.getUserInfo(1L).getSensitivity());

            if (offsetHigh < minOffset) {
                offsetHigh = minOffset;
            }
        }

        // The old recognizer is cancelled and shut down before a new one is built, so two never
        // listen at once.
        if(recognizer!=null)
        {
            recognizer.cancel();
            recognizer.shutdown();
        }

        try{
            if(isEnglish)
            {
                if(Integer.valueOf(dataStore.getUserInfo(1L).getSensitivity()) == null)
                {
                    //use default value
                }
                else {
                    sensitivityExponent = Integer.valueOf(dataStore.getUserInfo(1L).getSensitivity());

                    if (sensitivityExponent == 1) {
                        sensitivityExponent = 1;
                    } else {
                        sensitivityExponent = (int) (sensitivityExponent * englishScale);
                    }
                }
            }
            else
            {
                if(Integer.valueOf(dataStore.getUserInfo(1L).getSensitivity()) == null)
                {
                    //use default value
                }
                else {
                    sensitivityExponent = Integer.valueOf(dataStore.getUserInfo(1L).getSensitivity());

                    if (sensitivityExponent == 1) {
                        sensitivityExponent = 1;
                    } else {
                        sensitivityExponent = sensitivityExponent * scaleMultiplier + scaleOffset;
                    }
                }
            }
        } catch (Exception e) {
            if(isEnglish)
            {
                dataStore.setSensitivity("7");
                sensitivityExponent = (int)(sensitivityExponent * englishScale);
            }
            else
            {
                dataStore.setSensitivity("7");
                sensitivityExponent = sensitivityExponent * scaleMultiplier + scaleOffset;
            }
        }

        prepareModelAsync();
    }


    // This receiver receives the broadcast to stop the speech recognition service
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra selects what to do: stopSelfAction stops the service, restartSpeechAction
            // reloads settings, and any other value does nothing.
            String action = intent.getStringExtra(extraKey);
            if (action.equals(stopSelfAction)) {
                stopSelf();
            }
            if(action.equals(restartSpeechAction)){
                reloadSettings();
            }
        }
    };

    private String fileSuffix;
    private String wakeWord;

    private String alarmAction;
    private String alarmExtraKey;
    private String alarmExtraValue;
    private String alarmErrorValue;

    //setting
    private boolean isEnglish = false;
    /**
     * Sensitivity scaling factors: English multiplies by 4.0, while Chinese multiplies by 100 and
     * adds 0.
     */
    private double englishScale = 4.0;
    private int scaleMultiplier = 100;
    private int scaleOffset = 0;
    //setting end

    private CryptoUtil cryptoUtil;
    private String stopServiceAction;
    private String stopSelfAction;
    private String extraKey;
    private String restartSpeechAction;

    /**
     * Receives the list of active recording configurations whenever it changes. The loop reads
     * each client's audio source and keeps nothing.
     */
    private class RecordingConfigCallback extends AudioManager.AudioRecordingCallback {

        /**
         * onRecordingConfigChanged exists only from API 24, matching the registration in
         * registerAudioCallback.
         */
        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {

            super.onRecordingConfigChanged(configs);

            int currentRecorderCount = configs.size();

            if (currentRecorderCount != 0) {
                for (int i = 0; i < currentRecorderCount; i++) {
                    configs.get(i).getClientAudioSource();
                }
            }
        }
    }

    private void registerAudioCallback() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        configCallback = new RecordingConfigCallback();
        audioManager.registerAudioRecordingCallback(configCallback, null);
    }

    //mic fatfinger check on the collected volume samples
    private boolean checkAudioSamples() {
        double total = 0;
        double max = 0;
        double min = 0;
        double average = 0;
        boolean shouldTrigger = false;

        //log sample
        SampleLogger.sampleList = "";
        SampleLogger.maxValue = "";
        SampleLogger.avgValue = "";
        SampleLogger.detected = "";

        for (int i = 0; i < SampleRecognizer.samples.size(); i++) {

            total += SampleRecognizer.samples.get(i);

            //log sample
            if(i==0)
            {
                SampleLogger.sampleList = SampleRecognizer.samples.get(i).toString();
            }
            else
            {
                SampleLogger.sampleList = SampleLogger.sampleList + "," + SampleRecognizer.samples.get(i).toString();
            }

            //track lowest value in samples
            if(min == 0 || SampleRecognizer.samples.get(i) < min)
            {
                min = SampleRecognizer.samples.get(i);
            }
            // Outside simple mode, max counts only samples of 50 or more and stays 0 when there
            // are none; any such sample presets shouldTrigger to true.
            if (SampleRecognizer.samples.get(i) >= baseVolumeThreshold) {
                //track highest loud value
                if (max == 0 || max < SampleRecognizer.samples.get(i)) {
                    max = SampleRecognizer.samples.get(i);
                }
                shouldTrigger = true;
            } else {
                if ((useSimpleCheck)) {
                    //simple mode also counts quieter samples for max
                    if (max == 0 || max < SampleRecognizer.samples.get(i)) {
                        max = SampleRecognizer.samples.get(i);
                    }

                }
            }
        }

        average = total / SampleRecognizer.samples.size();

        // Simple mode triggers exactly when the loudest sample exceeds 40. A max of 45 passes, and
        // a max of 40 does not.
        if(useSimpleCheck)//simple
        {
            //simple mode only needs max above the low volume
            if((maxVolume*max) <= (maxVolume*lowVolume))
            {
                shouldTrigger = false;
            }
            else
            {
                shouldTrigger = true;
            }
        }
        else
        {
            if(max < baseVolumeThreshold)
            {
                //低於這個數字 已經等同於沒收到聲音了 過低聲音無法分析
                shouldTrigger = false;
            }
            else
            {
                // With an average above 50, an average of 80 or more fails. A max above 75 must
                // still exceed average + 6, and any other max must reach average + offsetHigh.
                // Example: an average of 60 with offsetHigh 9 passes with a max of 70 and fails
                // with a max of 68.
                if((maxVolume*average) > (maxVolume*baseVolumeThreshold))
                {
                    if ((maxVolume * average) >= (maxVolume * highVolumeThreshold))
                    {
                        //平均音量不能高
                        shouldTrigger = false;
                    }
                    else if ((maxVolume * max) > (maxVolume * (baseVolumeThreshold + 25)))
                    {
                        //最大值也偏高, must stand out from the average
                        if (!((maxVolume * max) > (maxVolume * (minOffset + average))))
                        {
                            shouldTrigger = false;
                        }
                    }
                    else if ((maxVolume * max) < (maxVolume * (offsetHigh + average)))
                    {
                        shouldTrigger = false;
                    }
                }
                else
                {
                    //low average volume case
                    if ((maxVolume * average) > (maxVolume * lowVolume))
                    {
                        // For an average above 40 and at most 50, the check fails only when max is
                        // 65 or less and also below average + offsetHigh. Example: an average of
                        // 45 and a max of 60 passes, because 60 is not below 54.
                        if (!((maxVolume * average) >= (maxVolume * mediumVolume)))
                        {
                            if (!((maxVolume * max) > (maxVolume * (lowVolume + 25))) && (maxVolume * max) < (maxVolume * (offsetHigh + average)))
                            {
                                shouldTrigger = false;
                            }
                        }
                        else
                        {
                            shouldTrigger = false;
                        }
                    }
                    else if ((maxVolume * average) >= (maxVolume * mediumVolume) || !((maxVolume * max) > (maxVolume * (lowVolume + 25))) && (maxVolume * max) < (maxVolume * (lowVolume + 15 + lowVolume - average)))
                    {
                        shouldTrigger = false;
                    }
                }
            }
        }

        // The static log fields are filled before SampleLogger is constructed with this context.
        SampleLogger.maxValue = String.valueOf(max);
        SampleLogger.avgValue = String.valueOf(average);
        SampleLogger.detected = String.valueOf(shouldTrigger);

        new SampleLogger(this);
        // Clears the list so that the next detection is judged on fresh samples only.
        clearSampleList();
        return shouldTrigger;
    }

    /**
     * Does nothing when clearSamples is false or the shared list is null.
     */
    private void clearSampleList()
    {
        if(clearSamples)
        {
            if(SampleRecognizer.samples!=null)
            {
                SampleRecognizer.samples.clear();
            }
        }
    }

    private int getNotificationIcon() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        }
        // The same drawable is returned on every API level.
        return R.drawable.notification_icon_60_x_60;
    }

    private void prepareModelAsync() {
        // Recognizer initialization is a time-consuming and it involves io,
        // so we execute it in async task or main thread will be blocked
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    // The Assets helper is built on the service context inside the background
                    // task, so its I/O stays off the main thread.
                    Assets assets = new Assets(PsaService.this);
                    // cacheDir and modelsDir both take the value of assets.syncAssets(). The files
                    // with fileSuffix that are deleted later live in this directory.
                    cacheDir = assets.syncAssets();
                    File modelsDir = assets.syncAssets();
                    // Builds the recognizer on the background thread, so recognizer is set before
                    // onPostExecute runs on the main thread.
                    setupRecognizer(modelsDir);
                    return null;
                } catch (IOException e) {
                    // The IOException is returned rather than thrown, so onPostExecute receives it
                    // as its result.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception result) {
                //success
                // Listening starts only after a successful setup. An IOException leaves the
                // service running without a recognizer. A setup that ends after onDestroy
                // releases its recognizer instead.
                if (result == null && !active) {
                    recognizer.shutdown();
                } else if (result == null) {
                    resetRecognizer(keywordSearch);
                }
            }
        }.execute();
    }

    /**
     * offlineMode does not change what is built here; only highSensitivity picks the threshold,
     * and all four branches load the same dictionary and language model.
     */
    private void setupRecognizer(File assetsDir) throws IOException {
        // The recognizer can be configured to perform multiple searches
        // of different kind and switch between them

        RecognizerSetup recognizerSetup;
        File languageModel;

        if(!offlineMode)
        {
            if(highSensitivity)
            {
                recognizerSetup = RecognizerSetup.create();
                // The threshold comes from the text "1.e-" plus twice the exponent. An exponent of
                // 1 gives 1e-2, and an exponent of 8 gives 1e-16. Exponents above about 22 fall
                // below the smallest float, which parse as 0, so Float.MIN_VALUE is the floor.
                recognizerSetup.setKeywordThreshold(Math.max(Float.valueOf("1.e-" + (sensitivityExponent*2)), Float.MIN_VALUE));
                recognizerSetup.setDictionary(new File(assetsDir, dictionaryFile));
                languageModel = new File(assetsDir, languageModelFile);
            }
            else
            {
                recognizerSetup = RecognizerSetup.create();
                // The smallest positive float gives the lowest possible keyword threshold.
                recognizerSetup.setKeywordThreshold(Float.MIN_VALUE);
                recognizerSetup.setDictionary(new File(assetsDir, dictionaryFile));
                languageModel = new File(assetsDir, languageModelFile);
            }
        }
        else
        {
            if(highSensitivity)
            {
                recognizerSetup = RecognizerSetup.create();
                recognizerSetup.setKeywordThreshold(Math.max(Float.valueOf("1.e-" + (sensitivityExponent*2)), Float.MIN_VALUE));
                recognizerSetup.setDictionary(new File(assetsDir, dictionaryFile));
                languageModel = new File(assetsDir, languageModelFile);
            }
            else
            {
                recognizerSetup = RecognizerSetup.create();
                recognizerSetup.setKeywordThreshold(Float.MIN_VALUE);
                recognizerSetup.setDictionary(new File(assetsDir, dictionaryFile));
                languageModel = new File(assetsDir, languageModelFile);
            }
        }

        recognizerSetup.setLanguageModel(languageModel);
        // The acoustic model is read from the synced asset directory itself.
        recognizerSetup.setAcousticModel(assetsDir);

        recognizer = recognizerSetup.build();

        recognizer.addListener(this);
        // One keyword search is registered under keywordSearch. resetRecognizer and onEndOfSpeech
        // restart this search by that name.
        recognizer.addKeyword(keywordSearch,wakeWord);
    }

    @SuppressLint("NewApi")
    private void startForegroundNotification() {
        PendingIntent notificationIntent;
        Intent activityIntent = new Intent(this, MainActivity.class);

        String notificationTitle = null;
        String notificationText = null;

        String channelName = null;

        Notification notification;

        if (MainActivity.sdkVersion >= Build.VERSION_CODES.O) {
            notificationIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationTitle = getString(R.string.strNotificationSmallSecurityDoing);
            notificationText = getString(R.string.strNotificationBothMessenger);

            channelName = getString(R.string.strNotificationSmallSecurityDoing);

            // On API 26 and later, a notification must name a registered channel, so the channel
            // is created before the builder uses channelId.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            //register with system
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);

            notification = new Notification.Builder(this, channelId)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setSmallIcon(getNotificationIcon())
                    .setChannelId(channelId)
                    .setAutoCancel(true)
                    .setContentIntent(notificationIntent)
                    .build();
            startForeground(101, notification);
            return;
        } else {
            notificationIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Before API 26, the channel id is ignored and PRIORITY_MAX plays the role of the
            // channel importance.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

            builder.setContentTitle(getString(R.string.strNotificationSmallSecurityDoing));
            builder.setTicker(getString(R.string.strNotificationSmallSecurityDoing));
            builder.setContentText(getString(R.string.strNotificationBothMessenger));
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setContentIntent(notificationIntent);
            builder.setSmallIcon(getNotificationIcon());

            notification = builder.build();
        }

        startForeground(101, notification);
    }

    /**
     * Stops listening, deletes files ending in fileSuffix from cacheDir, and restarts the named
     * search with a 10000 ms timeout that leads to onTimeout. cacheDir is set in the background
     * task before recognizer exists, so it is non-null for any call made after setup.
     */
    private void resetRecognizer(String searchName) {
        recognizer.stop();

        // clean files  kws quite repeat

        if (cacheDir.exists()) {
            File[] filesOff = cacheDir.listFiles();
            for (int i = 0; i < filesOff.length; i++) {
                if (filesOff[i].getName().endsWith(fileSuffix)) {
                    filesOff[i].delete();
                }
            }
        }

        searchName.equals(keywordSearch);
        recognizer.startListening(searchName, 10000);
    }

    private void startCooldownTimer() {
        // The 500 ms tick does nothing. Only onFinish matters, because it clears cooldownTimer and
        // ends the cooldown.
        cooldownTimer = new CountDownTimer(cooldownDuration, 500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish()
            {
                cooldownTimer = null;
            }
        }.start();

    }

    /**
     * Wakes the screen and sends the same broadcast as a voice match. When picture-in-picture is
     * supported, MainActivity is started only if it is in that mode; otherwise it is always
     * started. The service stops in every case.
     */
    private void launchWakeUpActivity()
    {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire();
        wakeLock.release();
        MainActivity.bluetoothReady = true;
        Intent alarmIntent = new Intent(alarmAction);

        alarmIntent.setPackage(getBaseContext().getPackageName());
        alarmIntent.putExtra(alarmExtraKey, alarmExtraValue);

        sendBroadcast(alarmIntent);

        Intent intent;

        if (MainActivity.isPipSupported())
        {
            //in activity pip mode names
            if (MainActivity.inPipMode)
            {
                intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        }
        else {
            //other android version
            //use normal mode
            intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }

        MainActivity.isCoverActive = true;

        this.stopSelf();

    }

    /**
     * Needs sensorManager and lightListener to be set first; SENSOR_DELAY_UI sets the delivery
     * rate.
     */
    private void registerLightListener() {
        sensorManager.registerListener(lightListener, sensorManager
                        .getDefaultSensor(Sensor.TYPE_LIGHT),
                SensorManager.SENSOR_DELAY_UI);
    }

    private void registerProximityListener() {
        sensorManager.registerListener(proximityListener, sensorManager
                        .getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_UI);
    }

    private void unregisterLightListener()
    {
        // Resetting baseline and state means a later registration starts with a fresh baseline and
        // the darkness check again.
        sensorManager.unregisterListener(lightListener);
        baselineLight = -1;
        lightState = 0;
    }

    private void unregisterProximityListener()
    {
        // Also clears the light baseline and state, so the gesture restarts from scratch after
        // either call.
        sensorManager.unregisterListener(proximityListener);
        baselineLight = -1;
        lightState = 0;
    }

    private void showToast(String message)
    {
        // The custom view is inflated on the calling thread, and the toast itself is created and
        // shown on the handler's thread.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.cust_toast_layout_se, null);
        TextView title = view.findViewById(R.id.textView2);
        title.setText(message);
        handler.post(new Runnable()
        {

            public void run()
            {
                Toast toast = new Toast(getApplicationContext());
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The files are removed here as well as in resetRecognizer, because the recognizer may
        // have left some behind since the last restart.
        clearSampleList();
        if(clearSamples)
        {
            if(SampleRecognizer.samples!=null)
            {
                SampleRecognizer.samples.clear();
            }
        }

        //mic fatfinger rotate file remove
        if(cacheDir!=null)
        {
            if(cacheDir.exists())
            {
                File [] filesOff = cacheDir.listFiles();
                for (int i = 0; i < filesOff.length; i++) {
                    if (filesOff[i].getName().endsWith(fileSuffix)) {
                        filesOff[i].delete();
                    }
                }
            }
        }

        isRunning=false;
        // Set before the recognizer is checked, so a setup still running in the background shuts
        // down its own recognizer in onPostExecute.
        active = false;
        unregisterReceiver(stopReceiver);
        audioManager.unregisterAudioRecordingCallback(configCallback);

        // recognizer is null when setup has not finished, which the active flag above covers.
        if (recognizer != null) {
            SampleRecognizer.samples.clear();
            recognizer.stop();
            recognizer.cancel();
            recognizer.shutdown();
        }

        // The listeners were registered only when gesture mode was on, so they are only
        // unregistered in that case. Any running cooldown is cancelled so that its onFinish cannot
        // run after destruction.
        if(sensorEnabled) {
            unregisterLightListener();
            unregisterProximityListener();

            if (cooldownTimer != null) {
                cooldownTimer.cancel();
                cooldownTimer = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent action chooses the work: the start action posts the foreground notification,
        // and the stop action removes it and stops the service. START_REDELIVER_INTENT asks the
        // system to restart the service with the last intent if it is killed.
        if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.startforeground")) {
            startForegroundNotification();
            return Service.START_REDELIVER_INTENT;
        }
        else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.stopforeground")) {
            stopForeground(true);
            stopSelf();
        }

        return Service.START_REDELIVER_INTENT;
    }
}
