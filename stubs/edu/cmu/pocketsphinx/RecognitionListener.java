package edu.cmu.pocketsphinx;

/**
 * Stand-in for pocketsphinx's recognition callbacks; a is the partial result and b the final
 * one.
 */
public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void a(Hypothesis hypothesis);

    void b(Hypothesis hypothesis);

    void onError(Exception error);

    void onTimeout();
}
