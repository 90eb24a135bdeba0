package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;

/** Stand-in for a piece of the ad SDK that cannot be had here: only what the project's files call. */
public final class fa0 {
    private final yo0 a;
    private final Executor b;

    public fa0(yo0 source, Executor executor) {
        this.a = source;
        this.b = executor;
    }
}
