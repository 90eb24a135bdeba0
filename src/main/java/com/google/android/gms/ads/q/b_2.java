/*
 * A ViewGroup that keeps its ad unit id, ad size and listener in a d0 delegate and shows its first
 * child, centered. onMeasure sizes the view from that child when it exists and is not gone;
 * otherwise it uses the delegate's ad size, converted with the view's Context. onLayout then
 * centers the same child within the measured bounds. With no visible child, the configured ad size
 * alone decides how big the view is.
 */
package com.google.android.gms.ads.q;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.e;
import com.google.android.gms.internal.ads.d0;
import com.google.android.gms.internal.ads.oo;
import com.google.android.gms.internal.ads.sf;

@sf
public final class b_2 extends ViewGroup {

    /**
     * Every accessor delegates here; the constructor creates it.
     */
    private d0 delegate;

    /**
     * A View needs its Context from the start: onMeasure turns the ad size into pixels with it.
     */
    protected b_2(Context context) {
        super(context);
        delegate = new d0();
    }

    public final String getAdUnitId() {
        return delegate.e();
    }

    public final com.google.android.gms.ads.b_2 getAdListener() {
        return delegate.b();
    }

    public final void setAdUnitId(String adUnitId) {
        delegate.o(adUnitId);
    }

    public final void setAdSize(e adSize) {
        delegate.n(adSize);
    }

    public final void setAdListener(com.google.android.gms.ads.b_2 listener) {
        delegate.m(listener);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only index 0 is used, so any further children are neither measured nor laid out.
        View child = getChildAt(0);
        // A gone child is not laid out.
        if (child != null && child.getVisibility() != View.GONE) {
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Center the first child within the view's bounds.
            int childLeft = (right - left - childWidth) / 2;
            // For a 320-pixel-wide view and a 300-pixel-wide child, childLeft is (320 - 300) / 2 =
            // 10. A child wider than the view gets a negative offset and overflows on both sides.
            int childTop = (bottom - top - childHeight) / 2;
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        View child = getChildAt(0);
        e adSize = null;
        if (child != null && child.getVisibility() != View.GONE) {
            // measureChild applies the parent's specs, minus this view's padding, to the child's
            // layout params.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();
        } else {
            // Without a visible child, fall back to the configured ad size.
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                oo.c("Unable to retrieve ad size.", e);
            }
            if (adSize != null) {
                Context context = getContext();
                width = adSize.d(context);
                height = adSize.b(context);
            }
        }
        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());
        // resolveSize keeps the desired size unless the spec is EXACTLY, or is AT_MOST with a
        // smaller cap. For example, a desired 320 under AT_MOST 300 becomes 300.
        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
    }

    public final e getAdSize() {
        return delegate.c();
    }
}
