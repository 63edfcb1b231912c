/*
 * Builds PTX OData query URLs and fetches them, handing back the body string through a callback.
 * The shorter get overloads fill missing query options with "" and all funnel into the
 * six-argument form. That form builds the URL with getURL, logs it, and passes it to
 * HttpMethod.httpGet. A single shared instance from getInstance owns the main-thread handler that
 * deliver posts through.
 */
package com.RenreTia.Ride.Tools.Transport;

import android.os.Handler;
import android.os.Looper;

import com.RenreTia.Constants;
import com.RenreTia.Ride.Tools.HttpMethod;
import com.RenreTia.Ride.Tools.Method;

import okhttp3.HttpUrl;

/**
 * GET on the PTX (MOTC transport data) OData API: Constants.getPTXURL() + path, with $select,
 * $filter and $orderby (empty ones left out) and $format=JSON. The raw body goes back to the
 * caller on the main thread, since callers update views; a failed call answers "[]\n", the
 * service's empty result.
 * The flag asks for version 3 of the API (the base URL's "v2/" becomes "v3/"): the TRA calls
 * whose reply is an object (StationTimetables, TrainTimetables, ODFares) use it.
 */
public class PTXGet {
    /**
     * Given instead of a body when no URL can be built or the body is null, so callers always
     * parse a JSON array and never null.
     */
    public static final String EMPTY = "[]\n";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PTXGet instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface PTXCallback {
        void onResult(String json);
    }

    private PTXGet() {
    }

    public static PTXGet getInstance() {
        if (instance == null) {
            instance = new PTXGet();
        }
        return instance;
    }

    public void get(String path, boolean v3, PTXCallback callback) {
        get(path, "", "", "", v3, callback);
    }

    public void get(String path, String select, boolean v3, PTXCallback callback) {
        get(path, select, "", "", v3, callback);
    }

    public void get(String path, String select, String filter, boolean v3, PTXCallback callback) {
        get(path, select, filter, "", v3, callback);
    }

    /**
     * A URL that cannot be built is answered through a handler post, so the callback still runs
     * later rather than inside this call. A null callback drops the result in both paths.
     */
    public void get(String path, String select, String filter, String orderby, boolean v3, PTXCallback callback) {
        String url = getURL(path, select, filter, orderby, v3);
        if (url == null) {
            deliver(callback, EMPTY);
            return;
        }
        Method.logE("PTXGet", url);
        HttpMethod.httpGet(url, body -> {
            if (callback != null)
                callback.onResult(body == null ? EMPTY : body);
        });
    }

    public static String getURL(String path, String select, String filter, String orderby, boolean v3) {
        String base = Constants.getPTXURL();
        // The pattern matches "v2/" only at the very end of the base, so ".../v2/" becomes
        // ".../v3/". A base that ends differently is used unchanged.
        if (v3)
            base = base.replaceFirst("v2/$", "v3/");
        // HttpUrl.parse returns null for a string that is not a well-formed http or https URL.
        HttpUrl httpUrl = HttpUrl.parse(base + path);
        if (httpUrl == null) return null;
        HttpUrl.Builder builder = httpUrl.newBuilder();
        // addQueryParameter encodes the value, so filter expressions with spaces and quotes are
        // passed in raw. Null or empty options are left out, and $format is always appended last.
        if (select != null && !select.isEmpty())
            builder.addQueryParameter("$select", select);
        if (filter != null && !filter.isEmpty())
            builder.addQueryParameter("$filter", filter);
        if (orderby != null && !orderby.isEmpty())
            builder.addQueryParameter("$orderby", orderby);
        builder.addQueryParameter("$format", "JSON");
        return builder.build().toString();
    }

    private void deliver(PTXCallback callback, String json) {
        if (callback != null)
            handler.post(() -> callback.onResult(json));
    }
}
