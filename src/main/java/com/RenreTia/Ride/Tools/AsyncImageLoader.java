/*
 * Wraps Glide so callers can fill an ImageView from a URL, a path or a resource, with placeholders
 * chosen by a mode number. It also turns bitmaps and files into JPEG bytes or base64 text. Each
 * load remembers the application context from the first view it sees; readBitMap later uses that
 * context and falls back to DataManager's, so it works only once some context is known.
 * IllegalArgumentException from Glide is logged and the load is dropped.
 */
package com.RenreTia.Ride.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image loading through Glide (http(s) URLs, local paths and resources), plus byte and base64
 * helpers for uploads.
 */
public class AsyncImageLoader {
    /** Kept from the first load so that readBitMap can reach the app's resources. */
    private static Context appContext;

    /**
     * A person's photo; ic_personal while loading and when there is none.
     */
    public static void loadImage(ImageView imageView, String url) {
        // Mode 0 gives the person-photo defaults described on the three-argument overload.
        loadImage(imageView, url, 0);
    }

    /**
     * mode 0 a person's photo, 1 a car photo (ic_car when missing), 2 a picture shown whole,
     * 3 a picture cropped to fill the view (2 and 3 show can_not_download_image when missing).
     */
    public static void loadImage(ImageView imageView, String url, int mode) {
        if (imageView == null) return;
        remember(imageView.getContext());
        RequestBuilder<Drawable> request;
        try {
            // A null or empty URL reaches Glide as null, so the request fails at once and shows
            // the error drawable chosen in the switch below.
            request = Glide.with(imageView).load(url == null || url.isEmpty() ? null : url);
        } catch (IllegalArgumentException e) {
            // the screen was closed before the reply came
            Method.logE("AsyncImageLoader", e.toString());
            return;
        }
        // Any mode other than 1, 2 or 3, for example 7, falls to the person-photo defaults. Modes
        // 2 and 3 set no placeholder, only an error drawable.
        switch (mode) {
            case 1:
                request = request.placeholder(R.drawable.ic_car).error(R.drawable.ic_car);
                break;
            case 2:
                request = request.transform(new FitCenter()).error(R.drawable.can_not_download_image);
                break;
            case 3:
                request = request.transform(new CenterCrop()).error(R.drawable.can_not_download_image);
                break;
            default:
                request = request.placeholder(R.drawable.ic_personal).error(R.drawable.ic_personal);
                break;
        }
        request.into(imageView);
    }

    public static void loadImage(ImageView imageView, int resId) {
        if (imageView == null) return;
        remember(imageView.getContext());
        try {
            // Uses the same guard as the URL overload: an IllegalArgumentException is logged and
            // nothing is loaded.
            Glide.with(imageView).load(resId).into(imageView);
        } catch (IllegalArgumentException e) {
            Method.logE("AsyncImageLoader", e.toString());
        }
    }

    /**
     * A drawable resource decoded as a Bitmap (null when no context is known yet).
     */
    public static Bitmap readBitMap(int resId) {
        // Prefers the context remembered by the loaders, otherwise asks DataManager; null from
        // both gives a null result.
        Context context = appContext != null ? appContext : DataManager.getInstance().getContext();
        if (context == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of four and has no alpha, so transparent
        // parts of the drawable are lost.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream inputStream = context.getResources().openRawResource(resId)) {
            // decodeStream returns null rather than throwing when the resource data is not a
            // decodable bitmap.
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            Method.logE("readBitMap", e.toString());
            return null;
        }
    }

    /**
     * The bitmap compressed as JPEG.
     */
    public static byte[] getBitmapByteAray(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail at the cost of size; any transparency is lost because
        // JPEG has no alpha.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * The file's bytes in base64 (no data-URI prefix); null when the file cannot be read.
     */
    public static String imageToBase64(String path) {
        if (path == null) return null;
        File file = new File(path);
        try (InputStream inputStream = new FileInputStream(file)) {
            // The buffer is sized from the file length before reading. A missing or unreadable
            // file throws from FileInputStream, and the catch turns that into null.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // is full or the stream ends early. For a 10000-byte file read as 4096 + 4096 + 1808
            // bytes, read ends at 10000. Only the bytes actually read are encoded.
            while (read < data.length) {
                int n = inputStream.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            // NO_WRAP leaves out the line breaks that Base64.DEFAULT inserts every 76 characters.
            return Base64.encodeToString(data, 0, read, Base64.NO_WRAP);
        } catch (IOException e) {
            Method.logE("imageToBase64", e.toString());
            return null;
        }
    }

    private static void remember(Context context) {
        // Only the first non-null context is kept, and as its application context so that no
        // activity is held.
        if (appContext == null && context != null)
            appContext = context.getApplicationContext();
    }
}
