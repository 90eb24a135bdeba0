package edu.cmu.pocketsphinx;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for pocketsphinx's native decoder, which cannot run here. It spots no words: it tells
 * speech from silence by the level of the audio fed to it, and when speech ends it takes the
 * keyphrase of the active search as the hypothesis of the utterance.
 */
public class Decoder {
    /**
     * Level, in decibels of the RMS of 16-bit samples, from which audio counts as speech.
     */
    private static final double SPEECH_LEVEL = 30;

    private final Map<String, String> keyphrases = new HashMap<>();
    private volatile String search = "";
    private boolean inSpeech;
    private Hypothesis hypothesis;

    /**
     * The config is ignored here, unlike pocketsphinx, which loads its models from it.
     */
    public Decoder(Config config) {
    }

    public static Config defaultConfig() {
        return new Config();
    }

    public synchronized void setKeyphrase(String name, String keyphrase) {
        keyphrases.put(name, keyphrase);
    }

    public void setSearch(String name) {
        search = name;
    }

    public String getSearch() {
        return search;
    }

    public void startUtt() {
        inSpeech = false;
        hypothesis = null;
    }

    public void endUtt() {
        inSpeech = false;
    }

    public synchronized int processRaw(short[] data, int size) {
        double sum = 0;
        for (int i = 0; i < size; i++) {
            sum += (double) data[i] * data[i];
        }
        boolean speech = size > 0 && 20 * Math.log10(Math.sqrt(sum / size)) >= SPEECH_LEVEL;

        if (inSpeech && !speech && keyphrases.containsKey(search)) {
            hypothesis = new Hypothesis(keyphrases.get(search));
        }
        inSpeech = speech;
        return size;
    }

    public boolean getInSpeech() {
        return inSpeech;
    }

    public Hypothesis hyp() {
        return hypothesis;
    }
}
