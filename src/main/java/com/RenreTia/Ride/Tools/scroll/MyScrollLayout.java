/*
 * Provides a horizontal paging container. onMeasure sizes every child to the layout's width, and
 * onLayout places visible children side by side, so page i starts at i × width and the scroll
 * offset picks the page shown. onInterceptTouchEvent takes the gesture once a horizontal move
 * passes the touch slop. onTouchEvent then drags the content, and on release picks a page by fling
 * speed or by the nearest page. snapToScreen animates there with the Scroller, and computeScroll
 * applies each step. mCurScreen is the shared page index, reapplied on every measure, and the
 * listener hears it after every snap.
 */
package com.RenreTia.Ride.Tools.scroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: each child is one page as wide as the layout, side by side. A swipe (or a
 * fling) moves to the next or previous page; snapToScreen moves there in code. The listener hears
 * the page index each time a move ends.
 */
public class MyScrollLayout extends ViewGroup {
    /**
     * Speed in pixels per second. A release faster than this turns the page even when the drag
     * covered less than half a page.
     */
    private static final int SNAP_VELOCITY = 600;

    private final Scroller mScroller;
    /**
     * Obtained on the first touch event and recycled on up or cancel.
     */
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    /**
     * Index of the page shown or being animated to. onMeasure scrolls back to it, so a width
     * change keeps the same page.
     */
    private int mCurScreen;
    private float mLastMotionX;
    /**
     * X at the down event. The slop test measures total travel from here, not per-event steps.
     */
    private float mDownX;
    private boolean mIsBeingDragged;
    private OnViewChangeListener mOnViewChangeListener;

    public MyScrollLayout(Context context) {
        this(context, null);
    }

    public MyScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyScrollLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        mOnViewChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // Children get the layout's exact height, unless the height is unspecified, in which case
        // that spec is passed on.
        int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        // Realigns to the current page at the new width, so page 2 at width 1080 gives scrollX
        // 2160.
        scrollTo(mCurScreen * width, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A GONE child takes no slot, so the next visible child takes its place.
            if (child.getVisibility() != View.GONE) {
                child.layout(left, 0, left + width, child.getMeasuredHeight());
                left += width;
            }
        }
    }

    /**
     * Scrolls to the page with that index (kept within the pages there are).
     */
    public void snapToScreen(int whichScreen) {
        // Clamped to the existing pages: -1 gives 0, and 5 with 3 children gives 2. With no
        // children the result is 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int width = getWidth();
        if (getScrollX() != whichScreen * width) {
            int delta = whichScreen * width - getScrollX();
            // Takes 2 ms per pixel, so one page at width 1080 animates for 2160 ms.
            mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
            invalidate();
        }
        // The listener hears the index even when the page is already in place and no scroll
        // starts.
        mCurScreen = whichScreen;
        if (mOnViewChangeListener != null)
            mOnViewChangeListener.OnViewChange(mCurScreen);
    }

    private void snapToDestination() {
        int width = getWidth();
        // Before layout the width is 0, and the division below would fail.
        if (width == 0) return;
        // Rounds to the nearest page. With width 1000, scrollX 1499 gives (1499 + 500) / 1000 = 1,
        // and 1500 gives 2.
        snapToScreen((getScrollX() + width / 2) / width);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = ev.getX();
                // A down during an animation is intercepted at once, so onTouchEvent can stop the
                // running scroll.
                mIsBeingDragged = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal travel from the down point counts, so slow drags are taken once
                // they cross the slop. Resetting mLastMotionX makes the drag start here, without a
                // jump.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mIsBeingDragged = true;
                    mLastMotionX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Once this is true, later events go to this view's onTouchEvent instead of the children.
        return mIsBeingDragged;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished())
                    mScroller.abortAnimation();
                mDownX = mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE: {
                // A finger moving left gives a positive delta, which raises scrollX toward the
                // next page.
                int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                // Kept between the first and last page, so dragging never scrolls past either end.
                int target = Math.max(0, Math.min(maxScroll, getScrollX() + deltaX));
                scrollTo(target, 0);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                // Velocity is in pixels per second because of the 1000 above. Positive means the
                // finger moved right, toward the previous page.
                if (velocityX > SNAP_VELOCITY && mCurScreen > 0)
                    snapToScreen(mCurScreen - 1);
                else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1)
                    snapToScreen(mCurScreen + 1);
                else
                    snapToDestination();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mIsBeingDragged = false;
                break;
            }
        }
        // Always claims the event, so the rest of the gesture arrives here even when no child
        // handled the down.
        return true;
    }
}
