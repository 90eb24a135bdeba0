package com.ralrilix.se_v2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.data.AppDatabase;

import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * Test helper doing the host's part: it runs the main looper while the app's background threads
 * work, and reads the stand-ins' ports from the app's settings.
 */
public final class Host {

    private Host() {
    }

    public static void waitFor(BooleanSupplier done) {
        // 15 s in all; at 10 ms per round that is at most about 1,500 polls.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Work that background threads post to the main looper only runs when it is idled, so
            // done may never turn true without this.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle, so messages posted just as done turned true have also run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes the database that AppDatabase keeps open across tests, so that the next use opens
     * this test's own, empty one.
     */
    public static void freshDatabase() {
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /**
     * The port of the address that the string resource starts with.
     */
    public static int port(int stringId) throws Exception {
        return new URL(RuntimeEnvironment.getApplication().getString(stringId).split(",")[0]).getPort();
    }
}
