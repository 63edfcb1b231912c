package com.RenreTia.Ride.Fragment;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 備註高度動畫
 */
class RemarkHeightAnimation extends Animation {
    final int startHeight;
    final int deltaHeight;
    final OrderDetailFragment fragment;

    RemarkHeightAnimation(OrderDetailFragment fragment, int startHeight, int deltaHeight) {
        this.fragment = fragment;
        this.startHeight = startHeight;
        this.deltaHeight = deltaHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        fragment.remark_text.setHeight((int) (startHeight + deltaHeight * interpolatedTime));
    }
}
