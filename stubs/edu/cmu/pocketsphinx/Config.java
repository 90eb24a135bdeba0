package edu.cmu.pocketsphinx;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for pocketsphinx's decoder settings: named values, kept as given.
 */
public class Config {
    private final Map<String, Object> values = new HashMap<>();

    public void setString(String key, String value) {
        values.put(key, value);
    }

    public void setFloat(String key, double value) {
        values.put(key, value);
    }

    public float getFloat(String key) {
        return ((Number) values.get(key)).floatValue();
    }
}
