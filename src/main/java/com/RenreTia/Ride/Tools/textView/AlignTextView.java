/*
 * Draws the text of a TextView by hand so that full lines are justified. It still uses the base
 * class's layout for line breaks and baselines. Each line is drawn in one of two ways. Justified
 * lines are drawn one character at a time, with the leftover width split into equal gaps. The last
 * line of a paragraph, and any line shorter than two characters, is drawn whole and shifted by the
 * align field.
 */
package com.RenreTia.Ride.Tools.textView;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView with justified lines: the gaps between characters of every full line are widened so
 * the line reaches both edges (this works for Chinese as well as spaced text). The last line of
 * each paragraph is placed as setAlign says.
 */
public class AlignTextView extends AppCompatTextView {
    public enum Align {
        ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT
    }

    /**
     * Read on every draw; setAlign stores a new value and calls invalidate so it shows at once.
     */
    private Align align = Align.ALIGN_LEFT;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlignTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAlign(Align align) {
        this.align = align;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // Before the first layout pass there are no line positions yet, so drawing falls back to
        // the base class.
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // super.onDraw is never called on this path, so the paint's colour and drawable state are
        // copied by hand to follow pressed or disabled states.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        CharSequence text = getText();
        float width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float left = getCompoundPaddingLeft();
        float top = getExtendedPaddingTop();
        for (int line = 0; line < layout.getLineCount(); line++) {
            int start = layout.getLineStart(line);
            int end = layout.getLineEnd(line);
            String lineText = text.subSequence(start, end).toString();
            // A line ends its paragraph when it is the last line or ends in a newline; the newline
            // is then stripped so it is never measured or drawn.
            boolean lastOfParagraph = line == layout.getLineCount() - 1 || lineText.endsWith("\n");
            lineText = lineText.replace("\n", "");
            float y = top + layout.getLineBaseline(line);
            float lineWidth = paint.measureText(lineText);
            // Fewer than two characters would leave no gap to divide by in the formula below.
            if (lastOfParagraph || lineText.length() < 2) {
                float x = left;
                if (align == Align.ALIGN_CENTER) x += (width - lineWidth) / 2;
                else if (align == Align.ALIGN_RIGHT) x += width - lineWidth;
                canvas.drawText(lineText, x, y, paint);
            } else {
                // Example: usable width 300, line measures 240, 7 characters; the 60 left over
                // becomes 6 gaps of 10 each.
                float gap = (width - lineWidth) / (lineText.length() - 1);
                float x = left;
                for (int i = 0; i < lineText.length(); i++) {
                    String c = String.valueOf(lineText.charAt(i));
                    canvas.drawText(c, x, y, paint);
                    x += paint.measureText(c) + gap;
                }
            }
        }
    }
}
