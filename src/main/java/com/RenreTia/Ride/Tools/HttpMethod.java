/*
 * Runs HTTP GET requests on one shared OkHttpClient with 30-second connect and read timeouts. A
 * request either blocks on the caller's thread or is enqueued with its result posted to the main
 * thread. Both forms catch errors, log them through Method.logE and report failure as a null body.
 */
package com.RenreTia.Ride.Tools;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GET for the web API calls: blocking for AsyncTask.doInBackground, or in the background with the
 * reply handed to the main thread.
 */
public class HttpMethod {
    /**
     * One client serves all calls, so its connection pool and dispatcher threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface HttpCallback {
        void onResult(String body);
    }

    /**
     * The response body, or null when the call fails. Must not run on the main thread.
     */
    public static String httpGet(String url) {
        // try-with-resources closes the response, releasing its connection even when reading the
        // body throws. Unlike the callback form, this also returns the body of an error status.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.body() == null) return null;
            return response.body().string();
        } catch (Exception e) {
            Method.logE("httpGet", e.toString());
            return null;
        }
    }

    /**
     * GET in the background; the body of a successful reply, or null when the call fails or is
     * refused, goes to the callback on the main thread.
     */
    public static void httpGet(String url, HttpCallback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // onResponse runs on an OkHttp worker thread, so the body is read here, where
                // blocking I/O is allowed, and only the finished string crosses to the main
                // thread.
                String body = null;
                try {
                    if (response.isSuccessful() && response.body() != null)
                        body = response.body().string();
                } catch (IOException e) {
                    Method.logE("httpGet", e.toString());
                } finally {
                    // Closing in finally frees the connection whether or not the body was read.
                    response.close();
                }
                // Copied into a final local, because body is assigned inside the try and the
                // lambda needs an effectively final value.
                String reply = body;
                handler.post(() -> callback.onResult(reply));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Method.logE("httpGet onFailure", e.toString());
                handler.post(() -> callback.onResult(null));
            }
        });
    }
}
