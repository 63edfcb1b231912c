/*
 * TableLayout that makes RadioButtons nested anywhere in its rows behave as a single-choice group
 * across rows. After inflation it walks the child tree and sets itself as the click listener of
 * each RadioButton. A click that leaves a button checked then walks the tree again and unchecks
 * every other button.
 */
package com.RenreTia.Ride.Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;

/**
 * TableLayout whose RadioButtons (in any row) act as one group: checking one unchecks the others.
 * A button that its own listener unchecks again leaves the previous choice in place.
 */
public class ToggleButtonGroupTableLayout extends TableLayout implements View.OnClickListener {
    public ToggleButtonGroupTableLayout(Context context) {
        super(context);
    }

    public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only buttons present when inflation finishes get the listener; buttons added later are
        // not part of the group.
        listen(this);
    }

    private void listen(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // Recursion reaches buttons inside TableRows or any nested ViewGroup, and setting this
            // listener replaces any click listener the button already had.
            if (child instanceof RadioButton)
                child.setOnClickListener(this);
            else if (child instanceof ViewGroup)
                listen((ViewGroup) child);
        }
    }

    @Override
    public void onClick(View v) {
        RadioButton radioButton = (RadioButton) v;
        // The cast holds because listen attaches this listener only to RadioButtons.
        if (radioButton.isChecked()) uncheckOthers(this, radioButton);
    }

    /**
     * Checks the given button of the group and unchecks the others.
     */
    public void setInitialRadioButton(RadioButton radioButton) {
        radioButton.setChecked(true);
        // Checked again because a change listener on the button may have unchecked it; in that
        // case the other buttons keep their state.
        if (radioButton.isChecked()) uncheckOthers(this, radioButton);
    }

    private void uncheckOthers(ViewGroup viewGroup, RadioButton keep) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                // Only checked buttons are changed, so buttons that are already unchecked fire no
                // change listeners.
                if (child != keep && ((RadioButton) child).isChecked())
                    ((RadioButton) child).setChecked(false);
            } else if (child instanceof ViewGroup) {
                uncheckOthers((ViewGroup) child, keep);
            }
        }
    }
}
