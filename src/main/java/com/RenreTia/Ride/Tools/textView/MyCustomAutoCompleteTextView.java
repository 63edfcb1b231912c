/*
 * Adds a tap-to-clear icon to an autocomplete field through its end compound drawable. Every
 * constructor installs a touch listener. The listener reacts to a finger lift over that drawable:
 * it empties the text, raises justCleared and calls clrButtonHandler. clrButtonHandler sets
 * imgCloseButton or nothing as the end drawable and keeps the other three sides. imgCloseButton
 * starts null and must be set by the caller, and nothing here calls clrButtonHandler on typing.
 */
package com.RenreTia.Ride.Tools.textView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * AutoCompleteTextView with a clear button: clrButtonHandler() shows imgCloseButton at the right
 * end while there is text; tapping it empties the field and sets justCleared.
 */
public class MyCustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    public Drawable imgCloseButton;
    /**
     * Only ever set to true in this class; clearing it is left to whoever reads it.
     */
    public boolean justCleared = false;

    public MyCustomAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public MyCustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyCustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        setOnTouchListener((v, event) -> {
            Drawable end = getCompoundDrawables()[2];
            // Index 2 is the end drawable; touches pass through while it is hidden, and only
            // ACTION_UP counts, so one tap clears once.
            if (end == null || event.getAction() != MotionEvent.ACTION_UP) return false;
            // The hit zone spans the icon's intrinsic width in from the right padding edge, e.g.
            // width 500, padding 16 and icon 48 give x above 436.
            if (event.getX() > getWidth() - getPaddingRight() - end.getIntrinsicWidth()) {
                setText("");
                justCleared = true;
                clrButtonHandler();
                return true;
            }
            return false;
        });
    }

    /**
     * Shows the clear button when there is text, hides it when the field is empty.
     */
    public void clrButtonHandler() {
        Drawable[] drawables = getCompoundDrawables();
        // setCompoundDrawables needs bounds already set, so the icon gets its intrinsic size
        // before it is attached.
        if (imgCloseButton != null && getText() != null && getText().length() > 0) {
            imgCloseButton.setBounds(0, 0, imgCloseButton.getIntrinsicWidth(), imgCloseButton.getIntrinsicHeight());
            setCompoundDrawables(drawables[0], drawables[1], imgCloseButton, drawables[3]);
        } else {
            setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
        }
    }
}
