/*
 * Plays drawable resources as a frame animation in an ImageView by posting one Runnable to a
 * main-thread Handler again and again. setAnimation supplies the view and the frames. start resets
 * to frame 0 and posts the first step; each step shows one frame and reschedules itself after
 * duration ms. stop removes the pending step. The running flag and the frame index are shared
 * between these controls and the Runnable.
 */
package com.RenreTia.Ride.Tools;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame animation on an ImageView: shows the drawable resource ids of a list one after another on
 * the main looper.
 */
public class AnimImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView imageView;
    private List<Integer> resourceIdList = new ArrayList<>();
    private int frame;
    private boolean loop;
    private int duration;
    private boolean running;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            // Without a view or frames the chain simply ends and is not rescheduled.
            if (!running || imageView == null || resourceIdList.isEmpty()) return;
            // Past the last frame: with 3 frames, frame reaches 3; a non-looping run stops and
            // leaves the third image showing, while a looping run wraps back to 0.
            if (frame >= resourceIdList.size()) {
                if (!loop) {
                    running = false;
                    return;
                }
                frame = 0;
            }
            imageView.setImageResource(resourceIdList.get(frame));
            frame++;
            handler.postDelayed(this, duration);
        }
    };

    public void setAnimation(ImageView imageView, List<Integer> resourceIdList) {
        this.imageView = imageView;
        this.resourceIdList = resourceIdList == null ? new ArrayList<>() : resourceIdList;
    }

    /**
     * Starts from the first frame; each frame shows for duration ms, loop repeats the list.
     */
    public void start(boolean loop, int duration) {
        // Removing the pending step first keeps a second start from leaving two chains that each
        // post next, which would double the frame rate.
        stop();
        this.loop = loop;
        this.duration = duration;
        frame = 0;
        running = true;
        handler.post(next);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(next);
    }
}
