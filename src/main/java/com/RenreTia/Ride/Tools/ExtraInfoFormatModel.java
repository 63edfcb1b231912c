/*
 * Static helpers, each of which takes one raw ad field and a target view, parses the field's small
 * text format and applies the result to the view. They keep no state and do not depend on each
 * other, so callers pass each field to its matching decoder. Unparsable colours are logged rather
 * than thrown, which leaves the view with its earlier colour.
 */
package com.RenreTia.Ride.Tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the extra info (ad) fields of orders (region 201) and of the order list's adInfo:
 * title "text" or "text|#RRGGBB" (text colour); date epoch milliseconds (as posted by
 * OrderPostReq.extraInfo.date), other text shown as is; img an image URL; link "label|URL"
 * or a bare URL; setting a background colour "#RRGGBB" for the ad block. An empty field hides
 * its view (titles and settings leave it as it is).
 */
public class ExtraInfoFormatModel {
    public static void titleDecode(String title, TextView textView) {
        if (title == null || textView == null) return;
        // The limit of 2 splits only at the first bar. "Sale|#FF0000" gives the text "Sale" and a
        // red colour. "A|B|C" passes "B|C" as the colour, which fails to parse and is logged.
        String[] parts = title.split("\\|", 2);
        textView.setText(parts[0]);
        if (parts.length > 1) setColor(textView, parts[1]);
    }

    public static void dateDecode(String date, TextView textView) {
        if (textView == null) return;
        if (date == null || date.isEmpty()) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setVisibility(View.VISIBLE);
        try {
            // A number is read as epoch milliseconds and shown in the device's time zone;
            // surrounding spaces are trimmed first. Any other text fails the parse and is shown
            // unchanged.
            long time = Long.parseLong(date.trim());
            textView.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(time)));
        } catch (NumberFormatException e) {
            textView.setText(date);
        }
    }

    public static void imageDecode(String url, ImageView imageView) {
        if (imageView == null) return;
        if (url == null || url.isEmpty()) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        // Mode 2 shows the whole picture scaled to fit, and the broken-image drawable when the
        // download fails.
        AsyncImageLoader.loadImage(imageView, url, 2);
    }

    /**
     * The label, underlined; a tap opens the URL in the browser.
     */
    public static void linkDecode(Context context, String link, TextView textView) {
        if (textView == null) return;
        if (link == null || link.isEmpty()) {
            textView.setVisibility(View.GONE);
            return;
        }
        String[] parts = link.split("\\|", 2);
        // Without a bar, the single part is both the label and the URL, so a bare URL is shown as
        // its own text.
        String url = parts.length > 1 ? parts[1] : parts[0];
        textView.setVisibility(View.VISIBLE);
        textView.setText(parts[0]);
        // The underline flag is ORed in, so existing paint flags such as anti-aliasing are kept.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnClickListener(v -> {
            try {
                // The URL is captured when the listener is set; calling linkDecode again replaces
                // the listener. If no app can open the URL, the ActivityNotFoundException is
                // logged and nothing opens.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Method.logE("linkDecode", e.toString());
            }
        });
    }

    public static void SettingDecode(Context context, String setting, View view) {
        if (setting == null || setting.isEmpty() || view == null) return;
        try {
            // Color.parseColor accepts #RRGGBB, #AARRGGBB and a few colour names; anything else
            // throws IllegalArgumentException, which is caught so the background stays as it was.
            view.setBackgroundColor(Color.parseColor(setting.trim()));
        } catch (IllegalArgumentException e) {
            Method.logE("SettingDecode", setting);
        }
    }

    private static void setColor(TextView textView, String color) {
        try {
            textView.setTextColor(Color.parseColor(color.trim()));
        } catch (IllegalArgumentException e) {
            // Logged under titleDecode's tag because only titleDecode calls this helper.
            Method.logE("titleDecode", color);
        }
    }
}
