/*
 * Tracks pull gestures in onTouchEvent. A drag at the top grows the header content's height, and a
 * drag at the bottom grows the footer's bottom padding, both damped by OFFSET_RADIO. On release,
 * passing a threshold starts a refresh or a load. The reset methods then animate back through one
 * shared Scroller, and computeScroll applies each step to whichever part mScrollBack names. The
 * refresh and load states hold until stopRefresh or stopLoadMore. Pull-load is off until
 * setPullLoadEnable(true).
 */
package com.RenreTia.Ride.Tools.listView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.RenreTia.Ride.R;

/**
 * ListView with pull-to-refresh and load-more. A header (always list position 0, so rows start at
 * position 1) grows as the list is pulled down at its top; releasing it past its full height
 * calls onRefresh until stopRefresh(). A footer under the rows calls onLoadMore when tapped or
 * pulled up past a threshold, until stopLoadMore(). Header and footer are built in code.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Length in milliseconds of the header and footer spring-back.
     */
    private static final int SCROLL_DURATION = 400;
    /**
     * Extra pixels of footer padding, beyond its 10 dp rest, that a release needs before it starts
     * a load.
     */
    private static final int PULL_LOAD_MORE_DELTA = 50;
    /**
     * Finger travel is divided by this, so an 18 px drag moves the header or footer by 10 px.
     */
    private static final float OFFSET_RADIO = 1.8f;
    /**
     * Tells computeScroll whether the running Scroller animation belongs to the header or to the
     * footer.
     */
    private static final int SCROLL_BACK_HEADER = 0;
    private static final int SCROLL_BACK_FOOTER = 1;

    /**
     * -1 means no gesture is being tracked. Otherwise it holds the raw Y of the previous touch
     * event.
     */
    private float mLastY = -1;
    private Scroller mScroller;
    private int mScrollBack;
    private OnScrollListener mScrollListener;
    private IXListViewListener mListViewListener;

    private LinearLayout mHeaderView;
    private LinearLayout mHeaderContent;
    private TextView mHeaderHint;
    private ProgressBar mHeaderProgress;
    /**
     * Full header height (60 dp). A release past it starts a refresh, and during a refresh the
     * header rests at this height.
     */
    private int mHeaderViewHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;

    private LinearLayout mFooterView;
    private TextView mFooterHint;
    private ProgressBar mFooterProgress;
    /**
     * False by default, so the footer is hidden and neither taps nor pulls load until
     * setPullLoadEnable(true).
     */
    private boolean mEnablePullLoad;
    private boolean mPullLoading;
    /**
     * Becomes true once the footer has been added or removed for good. The pull-up gesture also
     * requires it.
     */
    private boolean mIsFooterReady = false;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void initWithContext(Context context) {
        mScroller = new Scroller(context);
        super.setOnScrollListener(this);

        mHeaderViewHeight = dp(60);
        mHeaderView = new LinearLayout(context);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mHeaderContent = new LinearLayout(context);
        mHeaderContent.setOrientation(LinearLayout.HORIZONTAL);
        mHeaderContent.setGravity(Gravity.CENTER);
        mHeaderProgress = new ProgressBar(context);
        mHeaderProgress.setVisibility(View.GONE);
        mHeaderContent.addView(mHeaderProgress, new LinearLayout.LayoutParams(dp(24), dp(24)));
        mHeaderHint = new TextView(context);
        mHeaderHint.setPadding(dp(8), 0, dp(8), 0);
        mHeaderHint.setText(R.string.refresh_page_msg);
        mHeaderContent.addView(mHeaderHint);
        // The content starts at height 0, so the header cannot be seen until pulled. Its params
        // height is the visible height that getVisibleHeight reads.
        mHeaderView.addView(mHeaderContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addHeaderView(mHeaderView);

        mFooterView = new LinearLayout(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setPadding(0, dp(10), 0, dp(10));
        mFooterProgress = new ProgressBar(context);
        mFooterProgress.setVisibility(View.GONE);
        mFooterView.addView(mFooterProgress, new LinearLayout.LayoutParams(dp(24), dp(24)));
        mFooterHint = new TextView(context);
        mFooterHint.setPadding(dp(8), 0, dp(8), 0);
        mFooterHint.setText(R.string.navigation_bottom_more);
        mFooterView.addView(mFooterHint);
        // Starts hidden to match mEnablePullLoad being false. It joins the list only in
        // setAdapter.
        setFooterVisible(false);
        // A tap goes through startLoadMore, which does nothing while pull-load is disabled or a
        // load is running.
        mFooterView.setOnClickListener(v -> startLoadMore());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // the footer goes in once, before the first adapter
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            addFooterView(mFooterView);
        }
        super.setAdapter(adapter);
    }

    /**
     * Takes the load-more footer out of the list for good.
     */
    public void removeFooter() {
        // Marking the footer ready first keeps setAdapter from adding it later, whichever of the
        // two runs first.
        mIsFooterReady = true;
        removeFooterView(mFooterView);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // INVISIBLE hides the hint and progress without affecting the gesture. With refresh
        // disabled, onTouchEvent no longer grows the header anyway.
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Disabling drops a load that is running, so re-enabling allows a new one.
        // setFooterVisible then hides the progress bar.
        if (!enable) mPullLoading = false;
        setFooterVisible(enable);
        mFooterHint.setText(R.string.navigation_bottom_more);
    }

    public void stopRefresh() {
        // Has no effect when no refresh is running. Otherwise resetHeaderHeight animates the
        // header back to 0 now that mPullRefreshing is false.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderProgress.setVisibility(View.GONE);
            mHeaderHint.setText(R.string.refresh_page_msg);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            mFooterProgress.setVisibility(View.GONE);
            mFooterHint.setText(R.string.navigation_bottom_more);
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    private void setFooterVisible(boolean visible) {
        mFooterHint.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The progress bar shows only while the footer is visible and a load is running.
        mFooterProgress.setVisibility(visible && mPullLoading ? View.VISIBLE : View.GONE);
        // When hidden, the hint and progress are GONE and the padding is 0, so the footer takes no
        // height.
        mFooterView.setPadding(0, visible ? dp(10) : 0, 0, visible ? dp(10) : 0);
    }

    private int getVisibleHeight() {
        return ((LinearLayout.LayoutParams) mHeaderContent.getLayoutParams()).height;
    }

    private void setVisibleHeight(int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
        // Clamped at 0, so pushing up past closed does not make the height negative.
        params.height = Math.max(0, height);
        mHeaderContent.setLayoutParams(params);
    }

    private void updateHeaderHeight(float delta) {
        setVisibleHeight((int) delta + getVisibleHeight());
        if (mEnablePullRefresh && !mPullRefreshing) {
            mHeaderHint.setText(R.string.refresh_page_msg);
        }
        // Keeps the list pinned at its top while the header grows, so the header stays in view.
        setSelection(0);
    }

    private void resetHeaderHeight() {
        int height = getVisibleHeight();
        if (height == 0) return;
        // During a refresh, a header pulled no further than full height stays where it is. One
        // pulled further springs back to full height: at 3x density, from 200 px the scroll moves
        // -20 px to 180 px.
        if (mPullRefreshing && height <= mHeaderViewHeight) return;
        int finalHeight = mPullRefreshing ? mHeaderViewHeight : 0;
        mScrollBack = SCROLL_BACK_HEADER;
        // Animates the Y value from the current height to the target. Each frame, computeScroll
        // copies the value into the header's height.
        mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private int getFooterMargin() {
        return mFooterView.getPaddingBottom();
    }

    private void setFooterMargin(int margin) {
        // The footer's stretch is its bottom padding, and its top padding is kept.
        mFooterView.setPadding(0, mFooterView.getPaddingTop(), 0, Math.max(0, margin));
    }

    private void updateFooterHeight(float delta) {
        setFooterMargin(getFooterMargin() + (int) delta);
    }

    private void resetFooterHeight() {
        int bottomMargin = getFooterMargin();
        // The resting padding is 10 dp when pull-load is enabled and 0 otherwise. Only padding
        // larger than that springs back.
        int base = mEnablePullLoad ? dp(10) : 0;
        if (bottomMargin > base) {
            mScrollBack = SCROLL_BACK_FOOTER;
            mScroller.startScroll(0, bottomMargin, 0, base - bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mPullLoading) return;
        mPullLoading = true;
        mFooterProgress.setVisibility(View.VISIBLE);
        mFooterHint.setText(R.string.loading);
        if (mListViewListener != null) mListViewListener.onLoadMore();
    }

    private void startRefresh() {
        mPullRefreshing = true;
        mHeaderProgress.setVisibility(View.VISIBLE);
        mHeaderHint.setText(R.string.loading);
        if (mListViewListener != null) mListViewListener.onRefresh();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Starts tracking from this event when no earlier point is held, for example when a move
        // arrives without a down.
        if (mLastY == -1) mLastY = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down.
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header takes priority. At the top it opens on a downward pull, and once
                // partly open it follows both directions, so pushing up closes it.
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || deltaY > 0)) {
                    // A 36 px downward drag grows the header by 20 px.
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (mEnablePullLoad && mIsFooterReady && getLastVisiblePosition() == getCount() - 1
                        && (getFooterMargin() > dp(10) || deltaY < 0)) {
                    // The sign is flipped so that an upward drag grows the padding.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            // Handles up, cancel and every other action, including multi-touch ones, since
            // getAction keeps the pointer index bits. All of them end the gesture.
            default:
                mLastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // Refresh starts only when released past full height (180 px at 3x density)
                    // and none is running. resetHeaderHeight then trims the header to full height,
                    // or collapses it to 0.
                    if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeight() > mHeaderViewHeight)
                        startRefresh();
                    resetHeaderHeight();
                }
                if (getLastVisiblePosition() == getCount() - 1) {
                    // The threshold mixes dp and px. At 3x density the rest is 30 px, so the
                    // footer must pass 80 px.
                    if (mEnablePullLoad && getFooterMargin() > dp(10) + PULL_LOAD_MORE_DELTA)
                        startLoadMore();
                    resetFooterHeight();
                }
                break;
        }
        // Every event still goes to ListView, so normal scrolling carries on alongside the pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Steps the active animation each frame and asks for another frame until the Scroller
        // finishes.
        if (mScroller.computeScrollOffset()) {
            if (mScrollBack == SCROLL_BACK_HEADER)
                setVisibleHeight(mScroller.getCurrY());
            else
                setFooterMargin(mScroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) mScrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollListener != null)
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
