/*
 * Plays the slide_left and slide_right animation resources on a view with a duration the caller
 * chooses. Each animation phase is reported to a single Listener as an AnimationStatus value. Both
 * slide methods build their callback through animationListener, which forwards start, end and
 * repeat events unchanged.
 */
package com.RenreTia.Ride.Tools;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.RenreTia.Ride.R;

public class ViewAnimation {
    /**
     * Adapts a Listener to Android's three-callback interface. Each callback passes the matching
     * enum value and ignores the Animation argument.
     */
    public static Animation.AnimationListener animationListener(final Listener listener) {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                listener.status(AnimationStatus.OnAnimationStart);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.status(AnimationStatus.OnAnimationEnd);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                listener.status(AnimationStatus.OnAnimationRepeat);
            }
        };
    }

    public static void slideLeft(Context context, View view, Long time, Listener listener) {
        Animation slide = AnimationUtils.loadAnimation(context, R.anim.slide_left);
        // The duration given here replaces the one in the resource. time is unboxed, so it must
        // not be null.
        slide.setDuration(time);
        slide.setAnimationListener(animationListener(listener));
        // Clearing first stops any animation already running on the view before the new one
        // starts.
        view.clearAnimation();
        view.startAnimation(slide);
    }

    public static void slideRight(Context context, View view, Long time, Listener listener) {
        Animation slide = AnimationUtils.loadAnimation(context, R.anim.slide_right);
        slide.setDuration(time);
        slide.setAnimationListener(animationListener(listener));
        view.clearAnimation();
        view.startAnimation(slide);
    }

    public interface Listener {
        void status(AnimationStatus status);
    }

    public enum AnimationStatus {
        OnAnimationStart, OnAnimationEnd, OnAnimationRepeat
    }
}
