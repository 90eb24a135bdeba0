/*
 * Robolectric layout tests for the ad container b_2. The first lays out a visible child inside a
 * 300 by 100 container and checks that the child is centred. The second gives the container only a
 * GONE child and an ad size, then checks that an unspecified measure takes that size in pixels and
 * that the unit id is kept.
 */
package com.google.android.gms.ads.q;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.gms.ads.e;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    @Test
    public void visibleChildIsCentred() {
        b_2 adView = new b_2(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        adView.addView(child);
        adView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // The child is measured again after the container, so its size is fixed at 100 by 40 when
        // layout runs.
        child.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));

        // Centring traced: (300 - 100) / 2 = 100 from the left and (100 - 40) / 2 = 30 from the
        // top, so the child spans 100 to 200.
        adView.layout(0, 0, 300, 100);

        assertEquals(100, child.getLeft());
        assertEquals(30, child.getTop());
        assertEquals(200, child.getRight());
    }

    @Test
    public void withoutVisibleChildItMeasuresToItsAdSize() {
        b_2 adView = new b_2(RuntimeEnvironment.getApplication());
        adView.setAdUnitId("unit-1");
        adView.setAdSize(new e(320, 50));
        View gone = new View(RuntimeEnvironment.getApplication());
        gone.setVisibility(View.GONE);
        adView.addView(gone);

        adView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // The ad size is in dp, so the expected pixels are 320 and 50 times the display density,
        // truncated to int.
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        assertEquals((int) (320 * density), adView.getMeasuredWidth());
        assertEquals((int) (50 * density), adView.getMeasuredHeight());
        assertEquals("unit-1", adView.getAdUnitId());
    }
}
