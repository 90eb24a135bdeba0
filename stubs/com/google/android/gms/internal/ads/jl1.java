package com.google.android.gms.internal.ads;

/** Stand-in for a piece of the ad SDK that cannot be had here: only what the project's files call. */
public interface jl1<T> {
    T get();
}
