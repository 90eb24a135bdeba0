package com.google.android.gms.internal.ads;

import java.util.Map;

public final class o00 implements n00 {

    private ll a;

    public o00(ll config) {
        this.a = config;
    }

    @Override
    public final void a(Map<String, String> data) {
        a.f(Boolean.parseBoolean(data.get("content_url_opted_out")));
    }


}
