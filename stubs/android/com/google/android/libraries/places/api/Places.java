// Stand-in for the Places SDK's Places entry point (places), whose served versions don't fit the
// calls in this app: keeps the API key and makes a PlacesClient that answers from Google's web API
// (place details and place photo, under Constants.getGoogleAPIURL()) with OkHttp, completing real Tasks.
package com.google.android.libraries.places.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.RenreTia.Constants;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPhotoResponse;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        // The context is ignored in this stub; only the key is kept, and a later call replaces it.
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) throw new IllegalStateException("Places must be initialized first.");
        return new WebPlacesClient(apiKey);
    }

    private static final class WebPlacesClient implements PlacesClient {
        private static final OkHttpClient http = new OkHttpClient();
        /**
         * Daemon threads don't hold the process open, so fetches still pending never block exit;
         * every client shares this pool and the one OkHttpClient.
         */
        private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "places");
            thread.setDaemon(true);
            return thread;
        });

        private final String key;

        WebPlacesClient(String key) {
            this.key = key;
        }

        private HttpUrl.Builder url(String path) {
            return HttpUrl.get(Constants.getGoogleAPIURL() + "maps/api/place/" + path).newBuilder()
                    .addQueryParameter("key", key);
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            TaskCompletionSource<FetchPlaceResponse> source = new TaskCompletionSource<>();
            executor.execute(() -> {
                try {
                    List<String> fields = new ArrayList<>();
                    for (Place.Field field : request.getPlaceFields()) {
                        fields.add(webField(field));
                    }
                    HttpUrl url = url("details/json").addQueryParameter("place_id", request.getPlaceId())
                            .addQueryParameter("fields", String.join(",", fields)).build();
                    JSONObject json;
                    try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
                        json = new JSONObject(response.body().string());
                    }
                    String status = json.optString("status");
                    if (!"OK".equals(status)) {
                        // A web status other than OK (NOT_FOUND, ZERO_RESULTS, REQUEST_DENIED and
                        // the like) fails the task with CommonStatusCodes.ERROR and that status as
                        // message, where the Places SDK uses its own PlacesStatusCodes.
                        source.setException(new ApiException(new Status(CommonStatusCodes.ERROR, status)));
                        return;
                    }
                    source.setResult(FetchPlaceResponse.newInstance(place(json.getJSONObject("result"))));
                } catch (Exception e) {
                    // Any throw lands here, a JSON parse error or a missing "result" object as
                    // well as an I/O failure, so all of them report NETWORK_ERROR.
                    source.setException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, e.toString())));
                }
            });
            return source.getTask();
        }

        @Override
        public Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request) {
            TaskCompletionSource<FetchPhotoResponse> source = new TaskCompletionSource<>();
            executor.execute(() -> {
                try {
                    HttpUrl.Builder url = url("photo")
                            .addQueryParameter("photoreference", request.getPhotoMetadata().getPhotoReference());
                    if (request.getMaxWidth() != null) url.addQueryParameter("maxwidth", request.getMaxWidth().toString());
                    if (request.getMaxHeight() != null) url.addQueryParameter("maxheight", request.getMaxHeight().toString());
                    Bitmap bitmap;
                    try (Response response = http.newCall(new Request.Builder().url(url.build()).build()).execute()) {
                        if (!response.isSuccessful()) {
                            source.setException(new ApiException(new Status(CommonStatusCodes.ERROR, "HTTP " + response.code())));
                            return;
                        }
                        byte[] bytes = response.body().bytes();
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    // BitmapFactory gives null for bytes it can't decode; that fails the task
                    // instead of giving a response with a null bitmap.
                    if (bitmap == null) {
                        source.setException(new ApiException(new Status(CommonStatusCodes.ERROR, "not an image")));
                        return;
                    }
                    source.setResult(FetchPhotoResponse.newInstance(bitmap));
                } catch (Exception e) {
                    source.setException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, e.toString())));
                }
            });
            return source.getTask();
        }

        private static String webField(Place.Field field) {
            switch (field) {
                case ID:
                    return "place_id";
                case NAME:
                    return "name";
                case ADDRESS:
                    return "formatted_address";
                case LAT_LNG:
                    return "geometry";
                case RATING:
                    return "rating";
                default:
                    // Only PHOTO_METADATAS reaches this branch, since Field has no other values.
                    return "photos";
            }
        }

        private static Place place(JSONObject result) {
            Place.Builder place = Place.builder();
            if (result.has("place_id")) place.setId(result.optString("place_id"));
            if (result.has("name")) place.setName(result.optString("name"));
            if (result.has("formatted_address")) place.setAddress(result.optString("formatted_address"));
            JSONObject location = result.optJSONObject("geometry") != null
                    ? result.optJSONObject("geometry").optJSONObject("location") : null;
            if (location != null) place.setLatLng(new LatLng(location.optDouble("lat"), location.optDouble("lng")));
            if (result.has("rating")) place.setRating(result.optDouble("rating"));
            JSONArray photos = result.optJSONArray("photos");
            if (photos != null) {
                List<PhotoMetadata> metadatas = new ArrayList<>();
                for (int i = 0; i < photos.length(); i++) {
                    String reference = photos.optJSONObject(i).optString("photo_reference");
                    metadatas.add(PhotoMetadata.builder(reference).build());
                }
                place.setPhotoMetadatas(metadatas);
            }
            return place.build();
        }
    }
}
