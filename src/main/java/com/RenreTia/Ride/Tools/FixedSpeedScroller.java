/*
 * Both startScroll overloads drop the requested duration and pass mDuration instead, so every
 * scroll run through this Scroller lasts the same time however far it travels.
 */
package com.RenreTia.Ride.Tools;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that always takes the same time, whatever duration its caller asks for; set on a
 * ViewPager (its mScroller field) so page changes run at one speed.
 */
public class FixedSpeedScroller extends Scroller {
    /**
     * Fixed at 400 ms, with no setter.
     */
    private int mDuration = 400;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // The four-argument form would otherwise use Scroller's default duration; it goes through
        // the same fixed value instead.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
