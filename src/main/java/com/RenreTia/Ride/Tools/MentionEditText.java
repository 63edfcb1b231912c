/*
 * EditText that reports when the mention symbol is typed, reports every selection change, and
 * colours text matched by a caller-supplied regular expression. A TextWatcher recolours the whole
 * text after each edit. setPattern swaps the symbol and pattern and recolours at once, and
 * getMentionList reads matches back with the same pattern. Without a pattern nothing is coloured
 * and no mentions are returned.
 */
package com.RenreTia.Ride.Tools;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * EditText for @mentions. setPattern(symbol, names) takes the trigger symbol and the mentions as a
 * regular expression (e.g. "@Amy|@Bob"); typing the symbol calls onMentionInput with its index,
 * every cursor move calls cursorPositionChanged, and mentions found in the text are coloured.
 */
public class MentionEditText extends AppCompatEditText {
    private static final int MENTION_COLOR = Color.parseColor("#1E88E5");

    /**
     * Defaults to @ until setPattern replaces it; typing is matched one character at a time, so
     * only a one-character symbol triggers onMentionInput.
     */
    private String symbol = "@";
    /**
     * Null means no pattern: nothing is coloured and getMentionList returns an empty list.
     */
    private Pattern pattern;
    private OnMentionListener onMentionListener;

    public interface OnMentionListener {
        void onMentionInput(int index);

        void cursorPositionChanged(int selectionStart, int selectionEnd);
    }

    public MentionEditText(Context context) {
        super(context);
        init();
    }

    public MentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MentionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // start is the offset of the new symbol; for example, typing @ after "Hi " reports 3.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // one typed character that is the symbol
                if (onMentionListener != null && count == 1 && before == 0
                        && s.subSequence(start, start + count).toString().equals(symbol))
                    onMentionListener.onMentionInput(start);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit so the colours follow the text; changing spans does not
                // fire the TextWatcher's text callbacks, so this does not loop.
                colorMentions(s);
            }
        });
    }

    public void setPattern(String symbol, String mentionPattern) {
        this.symbol = symbol;
        try {
            // Null or empty input clears the pattern; an invalid expression is logged and also
            // clears it instead of throwing.
            pattern = mentionPattern == null || mentionPattern.isEmpty() ? null : Pattern.compile(mentionPattern);
        } catch (PatternSyntaxException e) {
            Method.logE("MentionEditText", e.toString());
            pattern = null;
        }
        // Recolours the existing text at once, since the watcher only runs on later edits.
        if (getText() != null) colorMentions(getText());
    }

    public void setOnMentionListener(OnMentionListener onMentionListener) {
        this.onMentionListener = onMentionListener;
    }

    /**
     * The mentions in the text, in order; without the symbol when excludeSymbol is true.
     */
    public List<String> getMentionList(boolean excludeSymbol) {
        List<String> list = new ArrayList<>();
        if (pattern == null || getText() == null) return list;
        Matcher matcher = pattern.matcher(getText().toString());
        while (matcher.find()) {
            String mention = matcher.group();
            // Example: with symbol @ and the match "@Amy", excludeSymbol gives "Amy"; a match that
            // does not start with the symbol is kept whole.
            if (excludeSymbol && mention.startsWith(symbol))
                mention = mention.substring(symbol.length());
            list.add(mention);
        }
        return list;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Fires for every cursor move and selection change, including the ones caused by typing.
        if (onMentionListener != null)
            onMentionListener.cursorPositionChanged(selStart, selEnd);
    }

    private void colorMentions(Editable editable) {
        // Every ForegroundColorSpan is removed first, so a mention that an edit turned into a
        // non-match loses its colour.
        for (ForegroundColorSpan span : editable.getSpans(0, editable.length(), ForegroundColorSpan.class))
            editable.removeSpan(span);
        if (pattern == null) return;
        Matcher matcher = pattern.matcher(editable.toString());
        while (matcher.find()) {
            // Zero-length matches are skipped, because a SPAN_EXCLUSIVE_EXCLUSIVE span of zero
            // length is rejected with an exception.
            if (matcher.end() > matcher.start())
                editable.setSpan(new ForegroundColorSpan(MENTION_COLOR), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
