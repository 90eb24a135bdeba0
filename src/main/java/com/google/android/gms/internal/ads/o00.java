/*
 * Copies one flag from a string map into the ll store that is given at construction.
 */
package com.google.android.gms.internal.ads;

import java.util.Map;

public final class o00 implements n00 {

    private ll store;

    public o00(ll config) {
        this.store = config;
    }

    @Override
    public final void a(Map<String, String> data) {
        // parseBoolean yields false for a missing key or any value other than a case-insensitive
        // "true".
        store.f(Boolean.parseBoolean(data.get("content_url_opted_out")));
    }


}
