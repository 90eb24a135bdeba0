/*
 * Declares accessors that take or return strings, numbers, flags, JSON and other types; o00 calls
 * f to pass an opted-out flag. j and y may return null, A and s accept null, and n takes a
 * Runnable.
 */
package com.google.android.gms.internal.ads;

import javax.annotation.Nullable;

import org.json.JSONObject;

public interface ll {
    @Nullable
    String j();

    JSONObject a();

    long e();

    void k(long duration);

    void A(@Nullable String error);

    void o(boolean visible);

    void u();

    int h();

    long w();

    String l();

    int m();

    void f(boolean optedOut);

    void d(String sessionId);

    void t(long duration);

    boolean c();

    void g(int state);

    @Nullable
    String y();

    void x(boolean enabled);

    void v(String appName, String count, boolean duration);

    void p(int type);

    void i(String name);

    void s(@Nullable String contentUrl);

    boolean q();

    boolean r();

    uk b();

    void n(Runnable runnable);

    p22 z();
}
