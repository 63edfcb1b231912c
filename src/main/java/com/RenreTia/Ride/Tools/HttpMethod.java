package com.RenreTia.Ride.Tools;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking GET for the web API calls made from AsyncTask.doInBackground.
 */
public class HttpMethod {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * The response body, or null when the call fails. Must not run on the main thread.
     */
    public static String httpGet(String url) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.body() == null) return null;
            return response.body().string();
        } catch (Exception e) {
            Method.logE("httpGet", e.toString());
            return null;
        }
    }
}
