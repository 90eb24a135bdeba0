package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

/** Stand-in for a piece of the ad SDK that cannot be had here: only what the project's files call. */
public final class e {
    private final int width;
    private final int height;

    /**
     * @param width  in dp
     * @param height in dp
     */
    public e(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Width in pixels for the context's screen. */
    public int d(Context context) {
        return toPixels(context, width);
    }

    /** Height in pixels for the context's screen. */
    public int b(Context context) {
        return toPixels(context, height);
    }

    private static int toPixels(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
