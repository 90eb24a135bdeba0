/*
 * Declares one method, which takes an Application.ActivityLifecycleCallbacks instance.
 */
package com.google.android.gms.internal.ads;

import android.app.Application;

public interface ll1 {
    void a(Application.ActivityLifecycleCallbacks callbacks);
}
