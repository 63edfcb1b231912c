/*
 * Provides a ListView with a built-in footer that asks for more rows. init builds the footer, and
 * the first setAdapter adds it. When scrolling settles with the footer on screen, or when the
 * footer is tapped, startLoadMore shows progress and calls onLoadMore. Further triggers are then
 * ignored until the caller runs stopLoadMore. The view is its own scroll listener, and an outside
 * listener set through setOnScrollListener is stored and receives both callbacks.
 */
package com.RenreTia.Ride.Tools.listView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.RenreTia.Ride.R;

/**
 * ListView with a load-more footer: scrolling to the end (or tapping the footer) calls onLoadMore
 * once, until stopLoadMore().
 */
public class FooterListView extends ListView implements AbsListView.OnScrollListener {
    private LinearLayout mFooterView;
    private TextView mFooterHint;
    private ProgressBar mFooterProgress;
    /**
     * Makes sure the footer is added only once, on the first setAdapter.
     */
    private boolean mIsFooterReady = false;
    /**
     * True from startLoadMore until stopLoadMore. It stops scrolls and taps from firing onLoadMore
     * twice.
     */
    private boolean mLoading = false;
    private IXListViewListener mListViewListener;
    private OnScrollListener mScrollListener;

    public interface IXListViewListener {
        void onLoadMore();
    }

    public FooterListView(Context context) {
        super(context);
        init(context);
    }

    public FooterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FooterListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Registers through super because this class's own setOnScrollListener only stores an
        // outside listener. Calling it here would store this view in mScrollListener and never
        // register it with the ListView.
        super.setOnScrollListener(this);
        // 10 dp in pixels. It serves as the footer padding, and doubled, as the progress bar size.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        mFooterView = new LinearLayout(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setPadding(0, padding, 0, padding);
        mFooterProgress = new ProgressBar(context);
        mFooterProgress.setVisibility(View.GONE);
        mFooterView.addView(mFooterProgress, new LinearLayout.LayoutParams(padding * 2, padding * 2));
        mFooterHint = new TextView(context);
        mFooterHint.setPadding(padding, 0, padding, 0);
        mFooterHint.setText(R.string.navigation_bottom_more);
        mFooterView.addView(mFooterHint);
        mFooterView.setOnClickListener(v -> startLoadMore());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in before the adapter is set, since older ListView versions need footers
        // added first.
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            addFooterView(mFooterView);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    /**
     * The caller must run this once a load finishes, whether or not it succeeds. Otherwise the
     * footer stays at "loading" and no later load can start.
     */
    public void stopLoadMore() {
        mLoading = false;
        mFooterProgress.setVisibility(View.GONE);
        mFooterHint.setText(R.string.navigation_bottom_more);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Stores the listener instead of replacing this view as the real scroll listener.
        mScrollListener = listener;
    }

    private void startLoadMore() {
        if (mLoading) return;
        mLoading = true;
        mFooterProgress.setVisibility(View.VISIBLE);
        mFooterHint.setText(R.string.loading);
        if (mListViewListener != null) mListViewListener.onLoadMore();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the footer, so the last visible position equals getCount() - 1 only
        // when the footer is on screen. The check runs only when scrolling stops.
        if (scrollState == SCROLL_STATE_IDLE && getCount() > 0 && getLastVisiblePosition() == getCount() - 1)
            startLoadMore();
        if (mScrollListener != null) mScrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollListener != null)
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
