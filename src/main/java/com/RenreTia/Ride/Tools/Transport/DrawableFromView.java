/*
 * Renders views and drawable resources into ARGB_8888 bitmaps for use as map marker icons. A view
 * that is not attached to a window has had no layout pass, so it is measured and laid out by hand
 * before drawing. A drawable is scaled to the requested pixel size.
 */
package com.RenreTia.Ride.Tools.Transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

/**
 * Turns a marker view or drawable into a Bitmap for map marker icons.
 */
public class DrawableFromView {
    /**
     * Measures and lays out the view at its wrap_content size (at most the screen) and draws it.
     */
    public static Bitmap create(Context context, View view) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // measure needs layout params, and a view inflated without a parent has none, so
        // wrap_content is assumed.
        if (view.getLayoutParams() == null)
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST));
        // Bitmap.createBitmap throws for a width or height of 0, so an empty view still yields a
        // 1x1 bitmap.
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        // Laying the view out at the origin with its measured size makes draw paint from 0,0 of
        // the bitmap.
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The drawable resource drawn at width x height pixels.
     */
    public static Bitmap creatMarker(Context context, int resId, int width, int height) {
        // Sizes of 0 or less are raised to 1 for the same reason as in create.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // A null drawable leaves the bitmap fully transparent.
        if (drawable != null) {
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        return bitmap;
    }
}
