/*
 * Turns raw touch events on a view into single-tap and double-tap callbacks by feeding every event
 * to a GestureDetector. Single taps are reported only once the detector rules out a double tap,
 * with the tap coordinates truncated to ints.
 */
package com.RenreTia.Ride.Tools.RecyclerView;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerViewOnTouchListener implements View.OnTouchListener {

    private Context context;
    private GestureDetector gestureDetector;
    private OnClickListener callback;

    public RecyclerViewOnTouchListener(Context context, OnClickListener callback) {
        this.context = context;
        this.callback = callback;

        gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (callback != null)
                    callback.onClick((int) e.getX(), (int) e.getY());
                // The superclass result is false, which tells the detector this tap was not
                // consumed.
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (callback != null)
                    callback.onDoubleClick();
                return super.onDoubleTap(e);
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns whether the detector handled the event, which the view treats as whether this
        // listener consumed it.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    public interface OnClickListener {
        void onClick(int x, int y);
        void onDoubleClick();
    }

}
