/*
 * Provides a ListView with a tip header that cannot be selected, plus resize reporting. init
 * builds the tip TextView and adds it as a header from the constructor, so it is in place before
 * any adapter. setTipsText later swaps its text. onSizeChanged passes height changes to the
 * listener, skipping the first layout.
 */
package com.RenreTia.Ride.Tools.listView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.RenreTia.Ride.R;

/**
 * Chat message list. Its header (list position 0, so messages start at position 1) shows a tip
 * above the first message, "loading" until setTipsText replaces it. The resize listener hears
 * every size change after the first layout as (new height, shrink = old height - new height), so
 * a soft keyboard opening gives a positive shrink.
 */
public class SizeChangeListView extends ListView {
    private TextView mTips;
    private OnResizeListener mOnResizeListener;

    public interface OnResizeListener {
        void OnResize(int height, int shrink);
    }

    public SizeChangeListView(Context context) {
        super(context);
        init(context);
    }

    public SizeChangeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SizeChangeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mTips = new TextView(context);
        mTips.setGravity(Gravity.CENTER);
        mTips.setPadding(padding, padding, padding, padding);
        mTips.setText(R.string.loading);
        // Views placed straight into a list use AbsListView.LayoutParams. These make the tip full
        // width and as tall as its text.
        mTips.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // No data object, and not selectable, so the tip cannot be clicked or selected like a
        // message row.
        addHeaderView(mTips, null, false);
    }

    public void setTipsText(String text) {
        mTips.setText(text);
    }

    public void setOnResizeListener(OnResizeListener onResizeListener) {
        mOnResizeListener = onResizeListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh is 0 on the first layout, so skipping it spares the listener a shrink of -h. A
        // keyboard taking the list from 1800 to 1000 gives OnResize(1000, 800), and closing it
        // gives OnResize(1800, -800).
        if (mOnResizeListener != null && oldh != 0)
            mOnResizeListener.OnResize(h, oldh - h);
    }
}
