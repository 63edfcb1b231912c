/*
 * Geocodes an address to a LatLng through the web API and delivers it on the main thread. The URL
 * is built with OkHttp's HttpUrl, which percent-encodes the address, and sent through HttpMethod.
 * Only the first result's location is read, every failure collapses to LatLng(0, 0), and the
 * callback is always called exactly once.
 */
package com.RenreTia.Ride.Tools.GoogleAPI;

import android.os.Handler;
import android.os.Looper;

import com.RenreTia.Constants;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Tools.HttpMethod;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.UserInfoSharedPreferences;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import okhttp3.HttpUrl;

/**
 * Google Geocoding web API: text to the position of the first result, on the main thread.
 * LatLng(0, 0) means the lookup failed (no result, a refused request or no connection).
 */
public class GecodeGet {
    /**
     * Used only to post the failure result when the base URL cannot be parsed.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface GecodeCallback {
        void onResult(LatLng latLng);
    }

    public static void get(String address, GecodeCallback callback) {
        UserInfoSharedPreferences sp = DataManager.getInstance().getSP();
        HttpUrl url = HttpUrl.parse(Constants.getGoogleAPIURL() + "maps/api/geocode/json");
        if (url == null) {
            // Posted rather than called directly, so the callback never runs before get returns,
            // just as on the network path.
            handler.post(() -> callback.onResult(new LatLng(0, 0)));
            return;
        }
        // The language follows the stored preference: zh-TW when none is stored or it contains zh,
        // otherwise en.
        url = url.newBuilder()
                .addQueryParameter("address", address)
                .addQueryParameter("language", sp == null || sp.getLanguage().contains("zh") ? "zh-TW" : "en")
                .addQueryParameter("key", "YOUR_API_KEY")
                .build();
        HttpMethod.httpGet(url.toString(), body -> {
            LatLng latLng = new LatLng(0, 0);
            try {
                JSONObject jsonObject = body == null ? null : new JSONObject(body);
                if (jsonObject != null && jsonObject.getString("status").equals("OK")) {
                    // Only the first result is used; an empty results array throws JSONException
                    // here, and the catch turns that into LatLng(0, 0).
                    JSONObject location = jsonObject.getJSONArray("results").getJSONObject(0)
                            .getJSONObject("geometry").getJSONObject("location");
                    latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
                }
            } catch (Exception e) {
                Method.logE("GecodeGet", e.toString());
            }
            callback.onResult(latLng);
        });
    }
}
