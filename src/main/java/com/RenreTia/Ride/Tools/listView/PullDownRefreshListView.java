/*
 * Adapts XListView to a refresh-only API. Each constructor removes the load-more footer once
 * XListView has built it, leaving only the header. setonRefreshListener wraps the caller's
 * callback in an IXListViewListener whose onLoadMore does nothing, and onRefreshComplete forwards
 * to stopRefresh. onSizeChanged reports height changes to the resize listener.
 */
package com.RenreTia.Ride.Tools.listView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List whose header (list position 0) refreshes on a pull down at the top: onRefresh runs until
 * onRefreshComplete(). There is no load-more footer. The resize listener hears size changes as
 * (new height, old height).
 */
public class PullDownRefreshListView extends XListView {
    private OnResizeListener mOnResizeListener;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnResizeListener {
        void OnResize(int sizeNew, int sizeOld);
    }

    public PullDownRefreshListView(Context context) {
        super(context);
        // removeFooter also marks the footer as ready, so a later setAdapter does not add it back.
        removeFooter();
    }

    public PullDownRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        removeFooter();
    }

    public PullDownRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        removeFooter();
    }

    public void setonRefreshListener(OnRefreshListener onRefreshListener) {
        // Replaces any listener set earlier through setXListViewListener.
        setXListViewListener(new IXListViewListener() {
            @Override
            public void onRefresh() {
                onRefreshListener.onRefresh();
            }

            @Override
            public void onLoadMore() {
            }
        });
    }

    public void onRefreshComplete() {
        // Collapses the header and resets its text, but only while a refresh is running.
        stopRefresh();
    }

    public void setOnResizeListener(OnResizeListener onResizeListener) {
        mOnResizeListener = onResizeListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs on every size change, including the first layout, where oldh is 0.
        if (mOnResizeListener != null)
            mOnResizeListener.OnResize(h, oldh);
    }
}
