/*
 * Builds the pocketsphinx decoder settings and turns them into a recognizer. create starts from
 * the default Config with a 16000 Hz sample rate, and each setter writes one option into that same
 * Config and returns the builder for chaining. build hands the Config to a new SampleRecognizer,
 * which makes its Decoder from it at once, so every setter must run before build.
 */
package app.data;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;

import java.io.File;
import java.io.IOException;

/**
 * Collects the decoder settings (threshold and model files) and builds a SampleRecognizer from
 * them.
 */
public class RecognizerSetup {
    private final Config config;

    private RecognizerSetup(Config config) {
        this.config = config;
    }

    public static RecognizerSetup create() {
        Config config = Decoder.defaultConfig();
        // SampleRecognizer reads -samprate back to size both its read buffer and the recorder, so
        // a change here changes both.
        config.setFloat("-samprate", 16000);
        return new RecognizerSetup(config);
    }

    public SampleRecognizer build() throws IOException {
        return new SampleRecognizer(config);
    }

    public RecognizerSetup setKeywordThreshold(float threshold) {
        config.setFloat("-kws_threshold", threshold);
        return this;
    }

    public RecognizerSetup setDictionary(File dictionary) {
        config.setString("-dict", dictionary.getPath());
        return this;
    }

    public RecognizerSetup setLanguageModel(File languageModel) {
        config.setString("-lm", languageModel.getPath());
        return this;
    }

    public RecognizerSetup setAcousticModel(File modelDir) {
        config.setString("-hmm", modelDir.getPath());
        return this;
    }
}
