/*
 * Gates both ViewPager touch hooks behind one flag. When paging is off, each hook answers false
 * without calling the ViewPager, so it neither intercepts gestures from its pages nor drags
 * between them. The pages themselves still receive their own touches.
 */
package com.RenreTia.Ride.Tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off (setPagingEnabled(false)); setCurrentItem still works.
 */
public class ControlViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public ControlViewPager(Context context) {
        super(context);
    }

    public ControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuits: when disabled, the super call is skipped entirely, so the ViewPager does
        // not even track the gesture.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
