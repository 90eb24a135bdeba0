package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.e;

/** Stand-in for a piece of the ad SDK that cannot be had here: only what the project's files call. */
public final class d0 {
    private String unitId;
    private e adSize;
    private b_2 listener;

    public String e() {
        return unitId;
    }

    public b_2 b() {
        return listener;
    }

    public e c() {
        return adSize;
    }

    public void o(String adUnitId) {
        unitId = adUnitId;
    }

    public void n(e size) {
        adSize = size;
    }

    public void m(b_2 adListener) {
        listener = adListener;
    }
}
