/*
 * Movement method that acts only on taps over clickable spans and reports every other touch as
 * unhandled. It maps the touch point to a character offset in the TextView's layout, fires the
 * span's onClick on ACTION_UP and returns false otherwise, so the event can reach other handlers.
 * One shared instance serves every TextView.
 */
package com.RenreTia.Ride.Tools;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Makes the clickable spans of a TextView (tags, links) work while touches elsewhere on the text
 * fall through, so the row or the view's own click still gets them.
 */
public class LinkMove extends LinkMovementMethod {
    private static LinkMove instance;

    public static LinkMove getInstance() {
        if (instance == null) {
            instance = new LinkMove();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        // Moves and cancels are never consumed, so scrolling and other gestures go on to other
        // handlers.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN)
            return false;
        // Converts view coordinates into layout coordinates by removing the padding and adding the
        // scroll offset.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) return false;
        int line = layout.getLineForVertical(y);
        // getOffsetForHorizontal clamps to the nearest character, so without this check a tap in
        // the blank area after a short line would hit a link at its end.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return false;
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        if (links.length == 0) return false;
        if (action == MotionEvent.ACTION_UP)
            links[0].onClick(widget);
        // ACTION_DOWN on a link is consumed as well, which keeps the matching ACTION_UP coming to
        // this view.
        return true;
    }
}
