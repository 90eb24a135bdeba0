package app.data;

import android.content.Context;
import android.util.Log;

/**
 * Hands the volume check that PsaService has just made on to the log.
 */
public class SampleLogger {
    public static String sampleList = "";
    public static String maxValue = "";
    public static String avgValue = "";
    public static String detected = "";

    /**
     * Logs once, at construction. The fields start as "", so a value that was never set prints
     * empty rather than "null".
     */
    public SampleLogger(Context ctx) {
        Log.i("SampleLogger", "samples=" + sampleList + " max=" + maxValue + " avg=" + avgValue + " detected=" + detected);
    }
}
