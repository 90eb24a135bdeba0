/*
 * Declares eight no-result callbacks; G0 receives a b_2 object and m0 an int.
 */
package com.google.android.gms.ads.p;

public interface c_2 {
    void C();

    void F();

    void F0();

    void r0();

    void u0();

    void G0(b_2 adError);

    void m0(int error);

    void w0();
}
