package com.RenreTia.Ride.Tools.GoogleAPI;

import android.os.Handler;
import android.os.Looper;

import com.RenreTia.Constants;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.UserInfoSharedPreferences;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Google Geocoding web API: text to the position of the first result, on the main thread.
 * LatLng(0, 0) means the lookup failed (no result, a refused request or no connection).
 */
public class GecodeGet {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface GecodeCallback {
        void onResult(LatLng latLng);
    }

    public static void get(String address, GecodeCallback callback) {
        UserInfoSharedPreferences sp = DataManager.getInstance().getSP();
        HttpUrl url = HttpUrl.parse(Constants.getGoogleAPIURL() + "maps/api/geocode/json");
        if (url == null) {
            handler.post(() -> callback.onResult(new LatLng(0, 0)));
            return;
        }
        url = url.newBuilder()
                .addQueryParameter("address", address)
                .addQueryParameter("language", sp == null || sp.getLanguage().contains("zh") ? "zh-TW" : "en")
                .addQueryParameter("key", "YOUR_API_KEY")
                .build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                LatLng latLng = new LatLng(0, 0);
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.getString("status").equals("OK")) {
                        JSONObject location = jsonObject.getJSONArray("results").getJSONObject(0)
                                .getJSONObject("geometry").getJSONObject("location");
                        latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
                    }
                } catch (Exception e) {
                    Method.logE("GecodeGet", e.toString());
                } finally {
                    response.close();
                }
                LatLng result = latLng;
                handler.post(() -> callback.onResult(result));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Method.logE("GecodeGet onFailure", e.toString());
                handler.post(() -> callback.onResult(new LatLng(0, 0)));
            }
        });
    }
}
