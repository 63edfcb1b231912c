/*
 * Installs a touch listener on the container that feeds every event to a ScaleGestureDetector and
 * also tracks one pointer for dragging. Pinches call zoom, which updates the shared scale and
 * shifts the child's translation so the pinch point stays where it was. Drags add the pointer's
 * movement to the translation. Both then call clamp, which acts only when fullGroup is on. All
 * movement changes the child's scale and translation properties and leaves its layout position
 * untouched.
 */
package com.RenreTia.Ride.Tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pinch-zoom and drag of a view inside its container: bind(context, group, child) makes touches
 * on the group scale (1x to 4x) and move the child. With setFullGroup(true) the child may not be
 * dragged so far that the group shows an empty edge. Touches taken by clickable views inside the
 * child stay with them.
 */
public class GestureZoomView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final ViewGroup group;
    private final View child;
    private final ScaleGestureDetector scaleDetector;
    private boolean fullGroup;
    /**
     * Current zoom level, always kept between MIN_SCALE and MAX_SCALE by zoom; the child's scaleX
     * and scaleY are set from it.
     */
    private float scale = 1f;
    private float lastX, lastY;
    /**
     * The pointer whose movement drives the drag. It is set on the first finger down and handed to
     * another finger when this one lifts.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    @SuppressLint("ClickableViewAccessibility")
    private GestureZoomView(Context context, ViewGroup group, View child) {
        this.group = group;
        this.child = child;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Replaces any touch listener the group already had. Because onTouch always returns true,
        // the group's own touch and click handling is never reached.
        group.setOnTouchListener((v, event) -> onTouch(event));
    }

    public static GestureZoomView bind(Context context, ViewGroup group, View child) {
        return new GestureZoomView(context, group, child);
    }

    public void setFullGroup(boolean fullGroup) {
        this.fullGroup = fullGroup;
        // Clamping right away applies the limits to the current position, not only from the next
        // gesture on.
        clamp();
    }

    private boolean onTouch(MotionEvent event) {
        // The detector sees every event first, so it can begin a pinch as soon as a second finger
        // lands.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) break;
                float x = event.getX(index);
                float y = event.getY(index);
                // During a pinch, finger movement is not applied as a drag because zoom already
                // moves the child. lastX and lastY still update, so the drag resumes without a
                // jump when the pinch ends.
                if (!scaleDetector.isInProgress()) {
                    child.setTranslationX(child.getTranslationX() + x - lastX);
                    child.setTranslationY(child.getTranslationY() + y - lastY);
                    clamp();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    // Hands tracking to a remaining finger: index 1 if the lifted finger was at 0,
                    // otherwise index 0. With three or more fingers, any others are not
                    // considered.
                    int other = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(other);
                    lastX = event.getX(other);
                    lastY = event.getY(other);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    /**
     * Scales about the focus point (group coordinates), keeping that point under the fingers.
     */
    private void zoom(float factor, float focusX, float focusY) {
        // The scale is clamped first, and factor is then recomputed as the change that actually
        // happened. From 3.5 with a factor of 1.5, newScale is 4 rather than 5.25, and factor
        // becomes 4 / 3.5 ≈ 1.143 for the translation below.
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        factor = newScale / scale;
        scale = newScale;
        // child pivot is its centre: position of the focus relative to that centre
        float centerX = child.getLeft() + child.getWidth() / 2f + child.getTranslationX();
        float centerY = child.getTop() + child.getHeight() / 2f + child.getTranslationY();
        child.setScaleX(scale);
        child.setScaleY(scale);
        // Scaling about the centre moves the focus point away by (focus − centre)·(factor − 1);
        // adding (centre − focus)·(factor − 1) cancels that. With the centre at 500, the focus at
        // 300 and a factor of 2, the point would move to 100; translation gains 200, which brings
        // it back to 300.
        child.setTranslationX(child.getTranslationX() + (centerX - focusX) * (factor - 1));
        child.setTranslationY(child.getTranslationY() + (centerY - focusY) * (factor - 1));
        clamp();
    }

    /**
     * With fullGroup, keeps the scaled child over the whole group (inside it while it is smaller).
     */
    private void clamp() {
        if (!fullGroup) return;
        // The scaled size is the layout width times scale, matching the scaleX set in zoom.
        child.setTranslationX(limit(child.getTranslationX(), child.getLeft(), child.getWidth() * scale, group.getWidth(), child.getWidth()));
        child.setTranslationY(limit(child.getTranslationY(), child.getTop(), child.getHeight() * scale, group.getHeight(), child.getHeight()));
    }

    private static float limit(float translation, int start, float scaledSize, int groupSize, int size) {
        // scaled child spans [start + size/2 - scaledSize/2 + t, start + size/2 + scaledSize/2 + t]
        float base = start + size / 2f - scaledSize / 2f;
        // a child larger than the group must cover it, a smaller one must stay inside it
        float min = Math.min(groupSize - scaledSize, 0) - base;
        float max = Math.max(groupSize - scaledSize, 0) - base;
        // Example: group 1000, child left 0, width 1000, scale 2. Then base is −500, min is −500
        // and max is 500, so the edges stay at −1000..1000 or shifted at most to 0..2000, always
        // covering the group. A child 400 wide at left 300, scale 1, gives min −300 and max 300,
        // keeping it between 0 and 1000.
        return Math.max(min, Math.min(max, translation));
    }
}
