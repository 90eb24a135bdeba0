package com.google.android.gms.internal.ads;

import android.util.Log;

/** Stand-in for a piece of the ad SDK that cannot be had here: only what the project's files call. */
public final class oo {
    public static void c(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
