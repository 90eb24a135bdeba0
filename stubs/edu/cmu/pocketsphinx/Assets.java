package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for pocketsphinx's asset sync. The stand-in decoder reads no model files, so the
 * folder that the models would be copied to is only made and handed back.
 */
public class Assets {
    private final File syncDir;

    public Assets(Context context) throws IOException {
        syncDir = new File(context.getFilesDir(), "sync");
    }

    public File syncAssets() throws IOException {
        if (!syncDir.isDirectory() && !syncDir.mkdirs()) {
            throw new IOException("Cannot create " + syncDir);
        }
        return syncDir;
    }
}
