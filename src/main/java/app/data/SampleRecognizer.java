/*
 * Runs keyword spotting on live microphone audio. The constructor makes the Decoder and an
 * AudioRecord from the Config, startListening selects a search and starts one RecognizerThread,
 * and stop or cancel interrupt that thread and join it. The thread reads 100 ms buffers, appends
 * each buffer's volume to the static samples list, feeds the decoder and turns its state into
 * listener events. Events are posted to the main looper, so listeners are called on the main
 * thread in posting order; the listener list is locked both when adding and when delivering.
 */
package app.data;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records from the microphone on its own thread, keeps the volume of each buffer in samples, feeds
 * the decoder and reports to its listeners on the main thread. A spotted keyword is reported as a
 * partial and a final hypothesis, before the end of speech.
 */
public class SampleRecognizer {
    /**
     * Volume of each recorded buffer, in decibels of its RMS level (0 for silence, about 90 at
     * full scale).
     */
    public static List<Double> samples = Collections.synchronizedList(new ArrayList<Double>());

    private final Decoder decoder;
    private final int sampleRate;
    private final int bufferSize;
    private final AudioRecord recorder;
    /**
     * Posting through the main looper is what puts every listener call on the main thread,
     * whatever thread the event came from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<RecognitionListener> listeners = new ArrayList<>();
    /**
     * Set by startListening and cleared only by stopRecognizerThread. After a timeout or an error
     * has ended the thread, stop or cancel must still be called before startListening will start
     * again.
     */
    private Thread recognizerThread;

    private interface Event {
        void deliver(RecognitionListener listener);
    }

    SampleRecognizer(Config config) throws IOException {
        decoder = new Decoder(config);
        // When RecognizerSetup.create made the Config this is 16000, which gives buffers of 1600
        // samples.
        sampleRate = (int) config.getFloat("-samprate");
        // 100 ms of audio a buffer
        bufferSize = sampleRate / 10;
        // The size is in bytes: 16-bit samples take two bytes each, so bufferSize * 2 holds
        // exactly one read, 3200 bytes for 1600 samples at 16000 Hz.
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);

        // The native recorder is released before throwing, so a failed constructor does not keep
        // it open.
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            throw new IOException("Failed to initialize recorder. Microphone might be already in use.");
        }
    }

    public void addListener(RecognitionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void addKeyword(String name, String keyword) {
        decoder.setKeyphrase(name, keyword);
    }

    public String getSearchName() {
        return decoder.getSearch();
    }

    /**
     * Listens with the named search; after timeout ms without speech onTimeout is called and
     * listening ends. Returns false while already listening.
     */
    public boolean startListening(String searchName, int timeout) {
        if (recognizerThread != null) {
            return false;
        }

        // The name must already be a search on the decoder, such as a keyphrase added through
        // addKeyword.
        decoder.setSearch(searchName);
        recognizerThread = new RecognizerThread(timeout);
        recognizerThread.start();
        return true;
    }

    public boolean stop() {
        return stopRecognizerThread();
    }

    /**
     * Stops like stop and drops the callbacks not yet delivered.
     */
    public boolean cancel() {
        boolean stopped = stopRecognizerThread();
        // A null token removes every queued callback, including events posted by earlier sessions
        // that have not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        return stopped;
    }

    public void shutdown() {
        // Only the recorder is released; listening should be stopped first, since a running thread
        // would go on reading from it.
        recorder.release();
    }

    private boolean stopRecognizerThread() {
        if (recognizerThread == null) {
            return false;
        }

        // join waits until the thread has stopped the recorder and ended the utterance. If the
        // calling thread is interrupted while waiting, its flag is restored and recognizerThread
        // is cleared without waiting further.
        try {
            recognizerThread.interrupt();
            recognizerThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        recognizerThread = null;
        return true;
    }

    /**
     * Each event becomes one main-thread Runnable that calls the listeners present when it runs,
     * not those present when it was posted.
     */
    private void post(final Event event) {
        mainHandler.post(new Runnable() {
            public void run() {
                synchronized (listeners) {
                    for (RecognitionListener listener : listeners) {
                        event.deliver(listener);
                    }
                }
            }
        });
    }

    /**
     * Example: a buffer whose samples are all 1000 has RMS 1000 and gives 20 * log10(1000) = 60.
     * An RMS below 1 returns 0, so silence never yields a negative or infinite value. length is
     * above 0 at the only call.
     */
    private static double volume(short[] buffer, int length) {
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (double) buffer[i] * buffer[i];
        }
        double rms = Math.sqrt(sum / length);
        return rms < 1 ? 0 : 20 * Math.log10(rms);
    }

    private final class RecognizerThread extends Thread {
        private final int timeout;

        RecognizerThread(int timeout) {
            this.timeout = timeout;
        }

        @Override
        public void run() {
            recorder.startRecording();

            // A recorder that is still stopped after startRecording could not open the microphone.
            // This reports an error and ends the thread before any utterance is started.
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                recorder.stop();
                post(listener -> listener.onError(new IOException("Failed to start recording. Microphone might be already in use.")));
                return;
            }

            decoder.startUtt();
            short[] buffer = new short[bufferSize];
            boolean inSpeech = false;
            // The timeout counts recorded audio while no speech is heard.
            long timeoutSamples = (long) timeout * sampleRate / 1000;
            long remainingSamples = timeoutSamples;

            // A negative timeout listens until interrupted; otherwise the loop also ends once the
            // silent countdown reaches 0.
            while (!isInterrupted() && (timeout < 0 || remainingSamples > 0)) {
                int read = recorder.read(buffer, 0, buffer.length);

                // A negative read is an AudioRecord error code and goes into the message. A read
                // of 0 is skipped without touching the decoder or the countdown.
                if (read < 0) {
                    post(listener -> listener.onError(new IOException("Error reading from the microphone: " + read)));
                    break;
                } else if (read > 0) {
                    samples.add(volume(buffer, read));
                    decoder.processRaw(buffer, read);

                    // With a keyphrase search, any hypothesis means the keyword was spotted. It is
                    // sent as both partial and final at once, and restarting the utterance stops
                    // the same words from being reported again on the next buffer.
                    final Hypothesis hypothesis = decoder.hyp();
                    if (hypothesis != null) {
                        post(listener -> listener.onPartialResult(hypothesis));
                        post(listener -> listener.onResult(hypothesis));
                        decoder.endUtt();
                        decoder.startUtt();
                    }

                    // Only changes in the decoder's speech state are posted, so beginnings and
                    // ends of speech alternate.
                    if (decoder.getInSpeech() != inSpeech) {
                        inSpeech = !inSpeech;
                        post(inSpeech ? RecognitionListener::onBeginningOfSpeech : RecognitionListener::onEndOfSpeech);
                    }

                    // A buffer heard as speech resets the countdown; only buffers of silence use
                    // it up, by the number of samples read.
                    remainingSamples = inSpeech ? timeoutSamples : remainingSamples - read;
                }
            }

            // These run on every exit from the loop that follows startUtt, whether by interrupt,
            // read error or timeout.
            recorder.stop();
            decoder.endUtt();

            // onTimeout is posted only when the countdown ran out, not when stop or cancel
            // interrupted the loop or a read failed.
            if (timeout >= 0 && remainingSamples <= 0) {
                post(RecognitionListener::onTimeout);
            }
        }
    }
}
