/*
 * Downloads the image at its first URL argument on a background thread through a shared OkHttp
 * client and decodes the body into a Bitmap, which AsyncTask then hands to onPostExecute on the
 * main thread. The class does not override onPostExecute, so a subclass or anonymous instance must
 * do so to use the bitmap.
 */
package com.RenreTia.Ride.Tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.RenreTia.Constants;

import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one image URL and decodes it; onPostExecute gets null when that fails.
 */
public class FetchImageTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Street View picture of a place, formatted with (lat, lng). The host setting is read when
     * the class is first used.
     */
    public static final String streetURL = Constants.getGoogleAPIURL()
            + "maps/api/streetview?size=600x300&location=%s,%s&key=YOUR_API_KEY";

    /**
     * One client is shared by all tasks so that connections and threads are reused between
     * downloads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (Response response = client.newCall(new Request.Builder().url(urls[0]).build()).execute()) {
            // Only 2xx replies with a body are decoded; anything else gives null. decodeStream
            // also returns null when the body is not an image.
            if (!response.isSuccessful() || response.body() == null) return null;
            try (InputStream inputStream = response.body().byteStream()) {
                return BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            Method.logE("FetchImageTask", e.toString());
            return null;
        }
    }
}
