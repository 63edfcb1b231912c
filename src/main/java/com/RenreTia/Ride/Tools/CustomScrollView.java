/*
 * Sorts each new vertical scroll offset into top, bottom or in between, and calls the matching
 * method of the registered listener. Nothing is reported until a listener is set. The listener is
 * called on every scroll step, not only on changes of state, so onBottom can fire many times while
 * the end stays in view.
 */
package com.RenreTia.Ride.Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports scrolling: onTop when it reaches the top, onBottom when its content's
 * end comes into view, onScroll otherwise.
 */
public class CustomScrollView extends ScrollView {
    private OnScrollListener onScrollListener;

    public interface OnScrollListener {
        void onTop();

        void onScroll();

        void onBottom();
    }

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * The scrolled content (the only child), or null.
     */
    public View getView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener == null) return;
        View content = getView();
        // Offsets of zero or less count as the top.
        if (t <= 0) {
            onScrollListener.onTop();
        } else if (content != null && t + getHeight() >= content.getHeight() + getPaddingTop() + getPaddingBottom()) {
            onScrollListener.onBottom();
        } else {
            onScrollListener.onScroll();
        }
    }
}
