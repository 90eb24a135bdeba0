package edu.cmu.pocketsphinx;

/**
 * Stand-in for pocketsphinx's hypothesis: the words the decoder heard.
 */
public class Hypothesis {
    private final String hypstr;

    public Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
