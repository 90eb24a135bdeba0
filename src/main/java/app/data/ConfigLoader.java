package app.data;

import android.content.Context;

import java.util.Date;

/**
 * Keeps the report of a finished query in the listen log: firstKey is the query as it was last
 * searched, secondKey the result line that HttpClientServiceK built for it.
 */
public class ConfigLoader {
    public static String firstKey;
    public static String secondKey;

    /**
     * Writes one listen_log row on construction, so set firstKey and secondKey first. The check
     * value "0" keeps the row out of getLastListenLog.
     */
    public ConfigLoader(Context ctx) {
        new ListenLogDao(ctx).insertListenLog(new ListenRecord("0", firstKey, "", "", "", "", "", "",
                "", "", "", "", "", "", secondKey, new Date().getTime()));
    }
}
