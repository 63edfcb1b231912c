/*
 * Wraps the Places endpoints. Each request builds its URL from the configured base through url(),
 * adds the shared key and usually the preferred language, and fetches through HttpMethod. Text,
 * nearby and next-page searches pass the raw JSON on without parsing it. Autocomplete runs an
 * AsyncTask that parses predictions on a worker thread, sorts them on the main thread and hands
 * back only their descriptions.
 */
package com.RenreTia.Ride.Tools.GoogleAPI;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.RenreTia.Constants;
import com.RenreTia.Ride.DataType.GoogleAPI.Places.AutoCompleteRes;
import com.RenreTia.Ride.DataType.GoogleAPI.Places.Prediction;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Tools.HttpMethod;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.UserInfoSharedPreferences;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * Google Places web API (autocomplete, details, text, nearby and next-page search). Every callback
 * runs on the main thread. Searches hand back the raw body ("" when the call fails or is
 * refused); details call back only when a body came.
 */
public class Places {
    /**
     * Posts the empty result when a URL cannot be built, so searches still answer asynchronously
     * on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final String KEY = "YOUR_GOOGLE_API_KEY";

    public interface AutoCompleteCallback {
        void onResult(List<String> list);
    }

    public interface DetailCallback {
        void onDetailSuccess(String json);
    }

    public interface SearchCallback {
        void onResult(String json);
    }

    /**
     * Suggestions for the keyword near the given position, nearest first.
     */
    public static void autoComplete(String keyword, LatLng latLng, AutoCompleteCallback callback) {
        // A new task is created per call, because an AsyncTask instance can be executed only once.
        new AutoCompleteTask(latLng, callback).execute(keyword);
    }

    public static void detail(String placeID, DetailCallback callback) {
        HttpUrl.Builder url = url("maps/api/place/details/json");
        // When the base URL does not parse, detail returns without ever calling the callback.
        if (url == null) return;
        url.addQueryParameter("place_id", placeID)
                .addQueryParameter("language", language())
                .addQueryParameter("key", KEY);
        HttpMethod.httpGet(url.build().toString(), json -> {
            // A failed or refused call also leaves the callback uncalled, so callers cannot rely
            // on getting an answer.
            if (json != null) callback.onDetailSuccess(json);
        });
    }

    public static void textSearch(String query, SearchCallback callback) {
        HttpUrl.Builder url = url("maps/api/place/textsearch/json");
        if (url == null) {
            handler.post(() -> callback.onResult(""));
            return;
        }
        url.addQueryParameter("query", query)
                .addQueryParameter("language", language())
                .addQueryParameter("key", KEY);
        HttpMethod.httpGet(url.build().toString(), json -> callback.onResult(json == null ? "" : json));
    }

    public static void nearbySearch(double lat, double lng, int radius, String type, SearchCallback callback) {
        HttpUrl.Builder url = url("maps/api/place/nearbysearch/json");
        if (url == null) {
            handler.post(() -> callback.onResult(""));
            return;
        }
        url.addQueryParameter("location", lat + "," + lng)
                .addQueryParameter("radius", String.valueOf(radius));
        // A null or empty type leaves the type parameter out of the URL.
        if (type != null && !type.isEmpty())
            url.addQueryParameter("type", type);
        url.addQueryParameter("language", language())
                .addQueryParameter("key", KEY);
        HttpMethod.httpGet(url.build().toString(), json -> callback.onResult(json == null ? "" : json));
    }

    /**
     * The next page of a nearby (mode 0) or text (mode 1) search.
     */
    public static void nextPageSearch(int mode, String nextPageToken, SearchCallback callback) {
        // Any mode other than 0 selects text search. Only the token and key are sent, so the
        // language and filters of the first page are not repeated.
        HttpUrl.Builder url = url(mode == 0 ? "maps/api/place/nearbysearch/json" : "maps/api/place/textsearch/json");
        if (url == null) {
            handler.post(() -> callback.onResult(""));
            return;
        }
        url.addQueryParameter("pagetoken", nextPageToken)
                .addQueryParameter("key", KEY);
        HttpMethod.httpGet(url.build().toString(), json -> callback.onResult(json == null ? "" : json));
    }

    private static HttpUrl.Builder url(String path) {
        // Null when the configured base plus path is not a valid http or https URL; every caller
        // treats that as failure.
        HttpUrl url = HttpUrl.parse(Constants.getGoogleAPIURL() + path);
        return url == null ? null : url.newBuilder();
    }

    private static String language() {
        UserInfoSharedPreferences sp = DataManager.getInstance().getSP();
        // No stored preferences counts the same as a Chinese setting.
        return sp == null || sp.getLanguage().contains("zh") ? "zh-TW" : "en";
    }

    /**
     * Fetches the predictions in the background; onPostExecute sorts them by distance from the
     * given position (PlacesAutoCompleteTaskComparator) and hands their descriptions over.
     */
    public static class AutoCompleteTask extends AsyncTask<String, Void, List<Prediction>> {
        private final LatLng latLng;
        private final AutoCompleteCallback callback;

        public AutoCompleteTask(LatLng latLng, AutoCompleteCallback callback) {
            this.latLng = latLng;
            this.callback = callback;
        }

        @Override
        protected List<Prediction> doInBackground(String... keywords) {
            List<Prediction> predictions = new ArrayList<>();
            HttpUrl.Builder url = url("maps/api/place/autocomplete/json");
            // An empty list still reaches onPostExecute, so the callback gets an empty list rather
            // than no call.
            if (url == null) return predictions;
            // Sent as both location and origin: location with the 50000 m radius biases the
            // predictions, and origin is the point from which each prediction's distance_meters is
            // measured, which compareByDistance reads.
            String location = latLng.latitude + "," + latLng.longitude;
            url.addQueryParameter("input", keywords[0])
                    .addQueryParameter("location", location)
                    .addQueryParameter("origin", location)
                    .addQueryParameter("radius", "50000")
                    .addQueryParameter("language", language())
                    .addQueryParameter("key", KEY);
            // Blocking call, made on the task's worker thread.
            String json = HttpMethod.httpGet(url.build().toString());
            if (json == null) return predictions;
            try {
                // Wraps the reply as {result: ...} so that its top-level fields map onto
                // AutoCompleteRes.result; Gson's lenient parsing accepts the unquoted name.
                // Predictions are kept only when the status is OK.
                AutoCompleteRes res = new Gson().fromJson("{result:" + json + "}", AutoCompleteRes.class);
                if (res.result != null && "OK".equals(res.result.status) && res.result.predictions != null)
                    Collections.addAll(predictions, res.result.predictions);
            } catch (Exception e) {
                Method.logE("AutoCompleteTask", e.toString());
            }
            return predictions;
        }

        @Override
        protected void onPostExecute(List<Prediction> predictions) {
            // Sorting happens on the main thread, in place, on the list built in doInBackground.
            Collections.sort(predictions, PlacesAutoCompleteTaskComparator.INSTANCE);
            List<String> list = new ArrayList<>();
            for (Prediction prediction : predictions)
                list.add(prediction.description);
            callback.onResult(list);
        }

        /**
         * The sort order: nearest first.
         */
        public static int compareByDistance(Prediction a, Prediction b) {
            // Integer.compare gives the sign without the overflow a subtraction could hit; for
            // example, 120 against 3400 gives a negative value, so the 120 m prediction comes
            // first.
            return Integer.compare(a.distance_meters, b.distance_meters);
        }
    }
}
