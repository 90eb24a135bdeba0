package com.google.android.gms.internal.ads;

import java.util.Map;

/** Stand-in for a piece of the ad SDK that cannot be had here: only what the project's files call. */
public interface n00 {
    void a(Map<String, String> data);
}
