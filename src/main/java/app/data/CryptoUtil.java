package app.data;

import android.content.Context;

/**
 * Reads the app's stored string values. decrypt hands a value back as it is stored: nothing here
 * decodes the strings.
 */
public class CryptoUtil {
    private Context context;

    public CryptoUtil(Context ctx) {
        // Holds the application context, so a short-lived caller such as an Activity is not kept
        // alive by this object.
        context = ctx.getApplicationContext();
    }

    /**
     * @param value 儲存的字串
     * @return the value as stored
     */
    public static String decrypt(String value) {
        return value;
    }
}
