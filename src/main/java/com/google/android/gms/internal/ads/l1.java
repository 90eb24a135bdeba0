/*
 * A Callable that passes its stored Context to a() on the object returned by g62.e(), and then
 * returns null.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import java.util.concurrent.Callable;

final class l1 implements Callable {
    private final Context context;

    l1(Context context) {
        this.context = context;
    }

    @Override
    public final Object call() {
        g62.e().a(context);
        return null;
    }
}
