package com.google.android.gms.ads;

/** Stand-in for the ad SDK's ad listener: the type that the ad view is handed. */
public abstract class b_2 {
}
