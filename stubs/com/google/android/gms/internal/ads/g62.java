package com.google.android.gms.internal.ads;

import android.content.Context;

/** Stand-in for a piece of the ad SDK that cannot be had here: only what the project's files call. */
public final class g62 {
    private static final g62 instance = new g62();

    /**
     * The context it was initialised with.
     */
    Context context;

    public static g62 e() {
        return instance;
    }

    public void a(Context context) {
        this.context = context;
    }
}
