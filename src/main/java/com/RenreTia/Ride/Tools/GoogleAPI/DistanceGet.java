/*
 * Asks the Distance Matrix service about one origin and destination through the
 * google-maps-services library and delivers a DistanceMatrixRes on the main thread. A lazily built
 * GeoApiContext is shared by all requests and sends them to the configured API host. get converts
 * the library's model into the app's own type and replaces a missing or non-OK element with a
 * two-label status built from string resources. Every path ends in exactly one callback.
 */
package com.RenreTia.Ride.Tools.GoogleAPI;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.RenreTia.Constants;
import com.RenreTia.Ride.DataType.DistanceMatrixRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.UserInfoSharedPreferences;
import com.google.gson.Gson;
import com.google.maps.DistanceMatrixApi;
import com.google.maps.GeoApiContext;
import com.google.maps.OkHttpRequestHandler;
import com.google.maps.PendingResult;
import com.google.maps.model.DistanceMatrix;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * One origin to one destination through the Distance Matrix API of google-maps-services. The reply
 * comes back on the main thread as DistanceMatrixRes. When the element status is not OK, or the
 * call fails, rows[0].elements[0].status holds "distance text,time text" for the two labels.
 */
public class DistanceGet {
    /**
     * Prefix the interceptor strips; the remaining path is joined to Constants.getGoogleAPIURL(),
     * which therefore ends with a slash.
     */
    private static final String GOOGLE_HOST = "https://maps.googleapis.com/";

    private static DistanceGet instance;
    /**
     * Library callbacks arrive on a worker thread, and this handler moves them to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built once by getContext and reused by every request of the instance.
     */
    private GeoApiContext geoApiContext;

    public interface DistanceCallback {
        void onResult(DistanceMatrixRes res);
    }

    private DistanceGet() {
    }

    public static DistanceGet getInstance() {
        if (instance == null) {
            instance = new DistanceGet();
        }
        return instance;
    }

    /**
     * The library always calls maps.googleapis.com; an interceptor sends its requests to the host
     * of Constants.getGoogleAPIURL() instead. The library only accepts keys that start with
     * "AIza".
     */
    public GeoApiContext getContext() {
        if (geoApiContext == null) {
            OkHttpRequestHandler.Builder requestHandler = new OkHttpRequestHandler.Builder();
            requestHandler.okHttpClientBuilder().addInterceptor(chain -> {
                Request request = chain.request();
                String url = request.url().toString();
                if (url.startsWith(GOOGLE_HOST)) {
                    HttpUrl httpUrl = HttpUrl.parse(Constants.getGoogleAPIURL() + url.substring(GOOGLE_HOST.length()));
                    if (httpUrl != null)
                        request = request.newBuilder().url(httpUrl).build();
                }
                return chain.proceed(request);
            });
            // With maxRetries(0) a failing call reaches onFailure at once instead of being
            // repeated by the library.
            geoApiContext = new GeoApiContext.Builder(requestHandler)
                    .apiKey("AIzaYOUR_API_KEY")
                    .maxRetries(0)
                    .build();
        }
        return geoApiContext;
    }

    public void get(LatLng origin, LatLng destination, TravelMode travelMode, DistanceCallback callback) {
        UserInfoSharedPreferences sp = DataManager.getInstance().getSP();
        // No stored preferences, or a language containing zh, gives zh-TW; any other language
        // gives en.
        String language = sp == null || sp.getLanguage().contains("zh") ? "zh-TW" : "en";
        DistanceMatrixApi.newRequest(getContext())
                .origins(origin)
                .destinations(destination)
                .mode(travelMode)
                .language(language)
                .setCallback(new PendingResult.Callback<DistanceMatrix>() {
                    @Override
                    public void onResult(DistanceMatrix result) {
                        // Serialises the library result to JSON and reads it back as
                        // DistanceMatrixRes, so the two types only need matching field names.
                        DistanceMatrixRes res = new Gson().fromJson(new Gson().toJson(result), DistanceMatrixRes.class);
                        // These checks guard the rows[0].elements[0] access below; a reply with a
                        // missing or empty row or element is reported like a failed call.
                        if (res == null || res.rows == null || res.rows.length == 0
                                || res.rows[0].elements == null || res.rows[0].elements.length == 0) {
                            res = failed();
                        } else if (!"OK".equals(res.rows[0].elements[0].status)) {
                            // The element is kept, but its status is replaced, so a non-OK status
                            // always reaches the callback as the pair of failure labels.
                            res.rows[0].elements[0].status = failureStatus();
                        }
                        // Copied into an effectively final local, because res is reassigned above
                        // and the lambda cannot capture it.
                        DistanceMatrixRes reply = res;
                        handler.post(() -> callback.onResult(reply));
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Method.logE("DistanceGet onFailure", e.toString());
                        // A transport failure gets the same placeholder result as an empty reply.
                        handler.post(() -> callback.onResult(failed()));
                    }
                });
    }

    private static DistanceMatrixRes failed() {
        DistanceMatrixRes res = new DistanceMatrixRes();
        // Row and Element are created through their outer objects (res.new Row()), since they are
        // inner classes.
        DistanceMatrixRes.Row row = res.new Row();
        DistanceMatrixRes.Row.Element element = row.new Element();
        element.status = failureStatus();
        row.elements = new DistanceMatrixRes.Row.Element[]{element};
        res.rows = new DistanceMatrixRes.Row[]{row};
        return res;
    }

    private static String failureStatus() {
        Context context = DataManager.getInstance().getContext();
        // Without a Context the labels fall back to "-,-", which still has the comma that
        // separates the two labels.
        if (context == null) return "-,-";
        return context.getString(R.string.unable_estimate) + "," + context.getString(R.string.unable_plan);
    }
}
