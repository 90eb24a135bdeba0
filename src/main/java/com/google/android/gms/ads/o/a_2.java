/*
 * Holds seven int constants, s1 through s7; their values run in sequence, though the fields are
 * declared out of order.
 */
package com.google.android.gms.ads.o;

public final class a_2 {

    public static final int s1 = 0x7f0d002e;
    public static final int s3 = 0x7f0d0030;
    public static final int s2 = 0x7f0d002f;
    public static final int s5 = 0x7f0d0032;
    public static final int s4 = 0x7f0d0031;
    public static final int s7 = 0x7f0d0034;
    public static final int s6 = 0x7f0d0033;
}
