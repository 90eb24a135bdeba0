/*
 * Declares two accessors on one object: m returns a String and Q returns an int.
 */
package com.google.android.gms.ads.p;

public interface b_2 {

    String m();

    int Q();
}
