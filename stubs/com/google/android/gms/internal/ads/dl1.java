package com.google.android.gms.internal.ads;

/** Stand-in for a piece of the ad SDK that cannot be had here: only what the project's files call. */
public final class dl1 {
    /**
     * Hands the reference back, or throws with the message when it is null.
     */
    public static <T> T b(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
