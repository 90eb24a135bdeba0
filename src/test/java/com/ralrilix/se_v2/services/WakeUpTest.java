/*
 * Tests how the app is woken and MainActivity launched. PsaService listens on the microphone for a
 * wake word or, in gesture mode, watches the light sensor. HandCoverService watches the proximity
 * sensor, and KeepPublikStringService restarts listening on screen events. Sound comes from
 * ShadowAudioRecord through hear and readings come through sense. Outcomes are read from started
 * activities, WAKE broadcasts, toasts and statics. setUp opens an empty database and resets those
 * statics. The third and fourth columns of an inserted user_Info row select gesture mode and
 * sensitivity.
 */
package com.ralrilix.se_v2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.TextView;

import app.data.AppDatabase;
import app.data.SampleLogger;
import app.data.SampleRecognizer;
import app.data.UserInfoDao;

import com.ralrilix.se_v2.Host;
import com.ralrilix.se_v2.R;
import com.ralrilix.se_v2.activitys.MainActivity;

import edu.cmu.pocketsphinx.Hypothesis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WakeUpTest {
    private static final String START = "com.marothiatechs.foregroundservice.action.startforeground";
    private static final String STOP = "com.marothiatechs.foregroundservice.action.stopforeground";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This holds the PsaService started by startListening, so tearDown can destroy it.
     */
    private ServiceController<PsaService> psa;

    @Before
    public void setUp() {
        Host.freshDatabase();
        SampleLogger.detected = "";
        SampleRecognizer.samples.clear();
        MainActivity.handCoverActive = false;
        WakeupServiceKeep.isRunning = false;
    }

    @After
    public void tearDown() {
        if (psa != null) {
            psa.destroy();
        }
    }

    /**
     * The microphone hears these amplitudes, one 100 ms buffer each, then silence.
     */
    private static void hear(int... amplitudes) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int buffer;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                try {
                    // The short sleep keeps the reading thread from spinning and gives the main
                    // looper time between buffers.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                int amplitude = buffer < amplitudes.length ? amplitudes[buffer] : 0;
                buffer++;
                for (int i = 0; i < size; i++) {
                    // Samples alternate between +amplitude and -amplitude, a square wave whose
                    // peak is the given amplitude.
                    data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                }
                // Returning size reports a full buffer on each read, so the reader never sees an
                // end of data.
                return size;
            }
        });
    }

    private PsaService startListening() {
        // START is the action that sends PsaService to the foreground, as the notification check
        // confirms.
        psa = Robolectric.buildService(PsaService.class, new Intent(START)).create().startCommand(0, 1);
        assertNotNull(shadowOf(psa.get()).getLastForegroundNotification());
        return psa.get();
    }

    private List<Intent> wakeBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.ralrilix.se_v2.WAKE".equals(intent.getAction())).collect(Collectors.toList());
    }

    private void assertLaunchedMainActivity() {
        // getNextStartedActivity removes the launch it returns, so a later call only sees newer
        // launches.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Intent wake = wakeBroadcasts().get(0);
        // The WAKE broadcast is confined to the app's own package and carries "1" as its wake
        // extra. The failing-microphone test expects "error" instead.
        assertEquals(app.getPackageName(), wake.getPackage());
        assertEquals("1", wake.getStringExtra("wake"));
    }

    @Test
    public void wakeWordHeardWakesTheApp() {
        // Third column '0' keeps voice mode and the fourth sets sensitivity 3. After two silent
        // buffers come three loud ones. The service is expected to wake the app, log "true", set
        // isCoverActive and stop itself.
        AppDatabase.getInstance(app).execSQL("INSERT INTO user_Info VALUES (1, 0, '0', '3', '', '', '', 0)");
        hear(0, 0, 10000, 10000, 10000);
        PsaService service = startListening();

        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());

        assertLaunchedMainActivity();
        assertEquals("true", SampleLogger.detected);
        assertTrue(MainActivity.isCoverActive);
    }

    @Test
    public void sensitivityThatIsNotANumberIsReplacedBySeven() {
        // "high" is not a number, so starting the service is expected to overwrite the stored
        // sensitivity with "7".
        AppDatabase.getInstance(app).execSQL("INSERT INTO user_Info VALUES (1, 0, '0', 'high', '', '', '', 0)");
        hear();
        startListening();
        assertEquals("7", new UserInfoDao(app).getUserInfo(1L).getSensitivity());
    }

    @Test
    public void serviceDestroyedDuringSetupNeverListens() throws Exception {
        hear(80, 80, 80);
        // The setup is held back until the service is gone.
        List<Runnable> setups = new ArrayList<>();
        // The override collects AsyncTask work instead of running it, so the setup runs only after
        // destroy. No samples may be recorded afterwards.
        ShadowPausedAsyncTask.overrideExecutor(setups::add);
        Robolectric.buildService(PsaService.class, new Intent(START)).create().destroy();
        setups.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // The pause gives a listening thread, had one started, time to record samples.
        Thread.sleep(200);
        assertTrue(SampleRecognizer.samples.isEmpty());
    }

    @Test
    public void otherWordsAndQuietSoundsDoNotWake() {
        hear(0, 80, 80, 80);
        PsaService service = startListening();
        // detected becoming "false" shows the heard sound was not taken as the wake word. A
        // recognised phrase other than the wake word then sets detected to "true", yet it must not
        // stop the service, launch anything or broadcast.
        Host.waitFor(() -> "false".equals(SampleLogger.detected));

        SampleRecognizer.samples.add(80.0);
        service.onResult(new Hypothesis("play some music"));
        assertEquals("true", SampleLogger.detected);

        assertFalse(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(wakeBroadcasts().isEmpty());
    }

    @Test
    public void englishDeviceListensForTheEnglishWakeWord() {
        hear();
        PsaService service = startListening();
        SampleRecognizer.samples.add(80.0);
        // The English wake phrase is passed straight to onResult, bypassing the recognizer, and
        // must launch MainActivity.
        service.onResult(new Hypothesis("hey helper"));
        assertLaunchedMainActivity();
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseDeviceListensForTheChineseWakeWord() {
        hear();
        PsaService service = startListening();
        SampleRecognizer.samples.add(80.0);
        service.onResult(new Hypothesis("嗨小幫手"));
        assertLaunchedMainActivity();
    }

    /**
     * The sensor reads these values one after another, then 500 ms pass.
     */
    private void sense(Sensor sensor, float... values) {
        for (float value : values) {
            shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{value}).build());
        }
        // idleFor advances the main looper's clock by 500 ms, so callbacks delayed after the
        // readings also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void gestureModeLaunchesOnDarkThenBrightAndNeedsEnoughLight() {
        // Third column '1' turns on gesture mode. The readings 80, 40, 120 go bright, dark, bright
        // again, which launches MainActivity and stops the service. Destroying the service must
        // then unregister its sensor listeners.
        AppDatabase.getInstance(app).execSQL("INSERT INTO user_Info VALUES (1, 0, '1', '3', '', '', '', 0)");
        Sensor lightSensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(lightSensor);
        hear();
        PsaService service = startListening();
        sense(lightSensor, 80, 40, 120);
        assertLaunchedMainActivity();
        assertTrue(shadowOf(service).isStoppedBySelf());
        psa.destroy();
        assertTrue(shadowOf(app.getSystemService(SensorManager.class)).getListeners().isEmpty());

        startListening();
        // With a first reading of 10, the test expects the not-enough-light toast and no launch,
        // even though the same dark-then-bright sequence follows.
        sense(lightSensor, 10, 80, 40, 120);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.textView2);
        assertEquals("環境亮度不足，無法執行 手勢遮蔽 功能", message.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failingMicrophoneReportsTheErrorAndStops() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Each read fails, so the service must broadcast wake "error", show the microphone
                // toast and stop without launching anything.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        PsaService service = startListening();

        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());

        assertEquals("error", wakeBroadcasts().get(0).getStringExtra("wake"));
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.textView2);
        assertEquals("麥克風可能被占用中，無法開啟語音喚醒", message.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void screenOffStopsListeningAndScreenOnStartsItAgain() throws Exception {
        hear();
        PsaService service = startListening();
        // Waiting for a first sample makes sure listening has begun before the screen events
        // arrive.
        Host.waitFor(() -> !SampleRecognizer.samples.isEmpty());
        ServiceController<KeepPublikStringService> watcher = Robolectric.buildService(KeepPublikStringService.class).create();
        // setUp set WakeupServiceKeep.isRunning to false, so creating KeepPublikStringService is
        // expected to start WakeupServiceKeep.
        assertEquals(WakeupServiceKeep.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Screen off must stop PsaService. The sample count staying the same over 100 ms shows the
        // microphone reading has ended.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
        psa.destroy();
        psa = null;
        int heard = SampleRecognizer.samples.size();
        Thread.sleep(100);
        assertEquals(heard, SampleRecognizer.samples.size());

        // Screen on is expected to restart PsaService with START. The wait pumps the looper until
        // that start is recorded.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(PsaService.class.getName(), restart.getComponent().getClassName());
        assertEquals(START, restart.getAction());
        watcher.destroy();
    }

    @Test
    public void wakeupServiceIsStartedOnlyWhenNotRunning() {
        // Creating WakeupServiceKeep first is expected to mark it running, so
        // KeepPublikStringService then starts nothing.
        Robolectric.buildService(WakeupServiceKeep.class).create();
        Robolectric.buildService(KeepPublikStringService.class).create();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void coveredProximitySensorLaunchesTheAppOncePerVisit() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading of 0 is within range, which is what the tests use
        // to mean covered.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        ServiceController<HandCoverService> cover = Robolectric.buildService(HandCoverService.class, new Intent(START))
                .create().startCommand(0, 1);
        assertNotNull(shadowOf(cover.get()).getLastForegroundNotification());

        // The first cover launches MainActivity and sets handCoverActive. A second cover while
        // that visit lasts launches nothing and sends no new broadcast.
        sense(proximity, 0f);
        assertLaunchedMainActivity();
        assertTrue(MainActivity.handCoverActive);

        sense(proximity, 0f);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, wakeBroadcasts().size());

        // Once MainActivity has been set up and paused, covering again is expected to send a
        // second WAKE broadcast.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        sense(proximity, 0f);
        assertEquals(2, wakeBroadcasts().size());

        // withIntent replaces the intent for the next start, so start id 2 delivers STOP and the
        // service must stop itself.
        cover.withIntent(new Intent(STOP)).startCommand(0, 2);
        assertTrue(shadowOf(cover.get()).isStoppedBySelf());
    }
}
