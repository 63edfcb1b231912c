/*
 * Draws a row of page dots over the bottom of a RecyclerView laid out by a LinearLayoutManager,
 * one dot per adapter item, with the current item's dot drawn larger in the active color.
 * onDrawOver works out the row's start and height once per frame. It then draws all inactive dots,
 * and the highlight on top of them, with one shared Paint whose color each draw step sets first.
 * Nothing is drawn unless there are at least two items.
 */
package com.RenreTia.Ride.Tools.RecyclerView;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CircleIndicatorDecoration extends RecyclerView.ItemDecoration {
    /**
     * Screen density from system resources, so every size below is in dp; at density 2 the item
     * length is 24 px and the height 10 px.
     */
    private static final float DP = Resources.getSystem().getDisplayMetrics().density;
    private final int mIndicatorHeight = (int) (5 * DP);
    private final float mIndicatorStrokeWidth = 2 * DP;
    private final float mIndicatorItemLength = 12 * DP;
    private final float mIndicatorItemPadding = 0;
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    private final Paint mPaint = new Paint();

    private int colorActive;
    private int colorInactive;

    public CircleIndicatorDecoration() {
        // Colors are packed ARGB ints with full alpha.
        this.colorActive = 0xFF3897F0;
        this.colorInactive = 0xFFB2B2B2;
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mIndicatorStrokeWidth);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        final int itemCount = parent.getAdapter().getItemCount();

        // center horizontally, calculate width and subtract half from center
        final float totalLength = mIndicatorItemLength * itemCount;
        // With zero padding this adds nothing; max keeps an empty list from producing negative
        // padding.
        final float paddingBetweenItems = Math.max(0, itemCount - 1) * mIndicatorItemPadding;
        final float indicatorTotalWidth = totalLength + paddingBetweenItems;
        // Example at density 2: three items give 72 px in total, so a 400 px wide list starts the
        // row at (400 - 72) / 2 = 164.
        final float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

        // place the indicators near the bottom edge
        final float indicatorPosY = parent.getHeight() - mIndicatorHeight * 3.25f;

        // Lists with zero or one item get no dots at all, since the highlight below is gated the
        // same way.
        if (itemCount > 1) {
            drawInactiveIndicators(c, indicatorStartX, indicatorPosY, itemCount);
        }

        // find active page (which should be highlighted)
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        // The cast needs a LinearLayoutManager or a subclass, and the first visible item counts as
        // the active page.
        int activePosition = layoutManager.findFirstVisibleItemPosition();
        // This happens when no item is laid out, for example with an empty adapter.
        if (activePosition == RecyclerView.NO_POSITION) {
            return;
        }

        // find offset of active page (if the user is scrolling)
        final int activeChildDx = layoutManager.findViewByPosition(activePosition).getLeft();
        final int activeChildWidth = layoutManager.findViewByPosition(activePosition).getWidth();
        // This is the fraction of the first visible item scrolled past the left edge: a left of
        // -100 with a width of 400 gives 0.25 before interpolation, and 0 when the item sits
        // exactly at the edge.
        final float shift = mInterpolator.getInterpolation(activeChildDx * -1 / (float) activeChildWidth);

        // draw the highlight
        if (itemCount > 1) {
            drawHighlights(c, indicatorStartX, indicatorPosY, activePosition, shift, itemCount);
        }
    }

    private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY, int itemCount) {
        mPaint.setColor(colorInactive);

        // width of item indicator including padding
        final float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;

        float start = indicatorStartX;
        // Each dot sits at the right end of its slot: with a start of 164 and 24 px slots, the
        // centers fall at 188, 212 and 236, with radius 24 / 6 = 4.
        for (int i = 0; i < itemCount; i++) {
            // draw the dot for every item
            c.drawCircle(start + mIndicatorItemLength, indicatorPosY, itemWidth / 6, mPaint);
            start += itemWidth;
        }
    }

    private void drawHighlights(Canvas c, float indicatorStartX, float indicatorPosY,
                                int highlightPosition, float shift, int itemCount) {
        mPaint.setColor(colorActive);

        // width of item indicator including padding
        final float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;

        // Only whether shift is zero matters here; its size never changes where the highlight goes
        // or how big it is.
        if (shift == 0f) {
            // draw only one indicator if we are not "moving"
            c.drawCircle(indicatorStartX + highlightPosition * itemWidth + mIndicatorItemLength, indicatorPosY, itemWidth / 5, mPaint);
        } else {
            // While scrolling, the highlight moves straight to the next item's dot, and nothing is
            // highlighted while the last item is the first visible one.
            float highlightStart = indicatorStartX + highlightPosition * itemWidth;
            if (highlightPosition < itemCount - 1) {
                c.drawCircle(highlightStart + itemWidth + mIndicatorItemLength, indicatorPosY, itemWidth / 5, mPaint);
            }
        }
    }

    /**
     * Adds no space around items, so the dots are painted over the items' bottom area instead of
     * beside them.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
    }

}
