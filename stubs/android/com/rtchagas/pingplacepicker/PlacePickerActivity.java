// Stand-in for PingPlacePicker's picker screen (com.rtchagas:pingplacepicker), which is not served:
// a search field and a list of places from Google's web API (nearby search around the given point,
// text search for what is typed, under Constants.getGoogleAPIURL()); a tap returns the place.
package com.rtchagas.pingplacepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.RenreTia.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PlacePickerActivity extends Activity {
    private static final OkHttpClient http = new OkHttpClient();

    private final List<JSONObject> places = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText searchText;
    private TextView statusText;
    private Call call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        LinearLayout searchRow = new LinearLayout(this);
        searchText = new EditText(this);
        searchText.setHint("Search for a place");
        searchText.setSingleLine(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
        Button searchButton = new Button(this);
        searchButton.setText("Search");
        searchButton.setOnClickListener(v -> search());
        searchRow.addView(searchText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        searchRow.addView(searchButton);
        root.addView(searchRow);

        statusText = new TextView(this);
        root.addView(statusText);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // show fills places and the adapter from the same list in the same order, so a row's
        // position indexes places.
        list.setOnItemClickListener((parent, view, position, id) -> pick(places.get(position)));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // With no start point the list stays empty until a search; otherwise it opens on places
        // within 1000 metres of that point.
        if (getIntent().hasExtra(PingPlacePicker.EXTRA_LAT)) {
            load(url("nearbysearch/json").addQueryParameter("location", location())
                    .addQueryParameter("radius", "1000").build());
        }
    }

    @Override
    protected void onDestroy() {
        if (call != null) call.cancel();
        super.onDestroy();
    }

    private String location() {
        return getIntent().getDoubleExtra(PingPlacePicker.EXTRA_LAT, 0) + "," + getIntent().getDoubleExtra(PingPlacePicker.EXTRA_LNG, 0);
    }

    private HttpUrl.Builder url(String path) {
        HttpUrl.Builder url = HttpUrl.get(Constants.getGoogleAPIURL() + "maps/api/place/" + path).newBuilder();
        String key = getIntent().getStringExtra(PingPlacePicker.EXTRA_API_KEY);
        if (key != null) url.addQueryParameter("key", key);
        return url;
    }

    private void search() {
        String query = searchText.getText().toString().trim();
        if (query.isEmpty()) return;
        HttpUrl.Builder url = url("textsearch/json").addQueryParameter("query", query);
        if (getIntent().hasExtra(PingPlacePicker.EXTRA_LAT)) {
            // With a start point, text search is biased to 5000 metres around it.
            url.addQueryParameter("location", location()).addQueryParameter("radius", "5000");
        }
        load(url.build());
    }

    private void load(HttpUrl url) {
        // Cancelling the earlier call keeps its failure off the screen, because onFailure skips
        // cancelled calls.
        if (call != null) call.cancel();
        statusText.setText("Searching...");
        call = http.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failed, IOException e) {
                if (!failed.isCanceled()) runOnUiThread(() -> statusText.setText("Search failed: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call done, Response response) throws IOException {
                String body;
                try (Response closing = response) {
                    body = closing.body().string();
                }
                List<JSONObject> found = new ArrayList<>();
                try {
                    // Only a body that isn't JSON counts as a failure; an error status with no
                    // results shows as "No places found".
                    JSONArray results = new JSONObject(body).optJSONArray("results");
                    for (int i = 0; results != null && i < results.length(); i++) {
                        found.add(results.getJSONObject(i));
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> statusText.setText("Search failed: " + e.getMessage()));
                    return;
                }
                runOnUiThread(() -> show(found));
            }
        });
    }

    private void show(List<JSONObject> found) {
        places.clear();
        places.addAll(found);
        adapter.clear();
        for (JSONObject place : found) {
            String address = address(place);
            adapter.add(address.isEmpty() ? place.optString("name") : place.optString("name") + "\n" + address);
        }
        statusText.setText(found.isEmpty() ? "No places found" : "");
    }

    private static String address(JSONObject place) {
        // Text search results carry formatted_address, while nearby search results carry vicinity
        // instead.
        return place.has("formatted_address") ? place.optString("formatted_address") : place.optString("vicinity");
    }

    private void pick(JSONObject place) {
        Intent data = new Intent();
        data.putExtra(PingPlacePicker.EXTRA_PLACE_ID, place.optString("place_id"));
        data.putExtra(PingPlacePicker.EXTRA_PLACE_NAME, place.optString("name"));
        data.putExtra(PingPlacePicker.EXTRA_PLACE_ADDRESS, address(place));
        JSONObject geometry = place.optJSONObject("geometry");
        JSONObject location = geometry != null ? geometry.optJSONObject("location") : null;
        if (location != null) {
            data.putExtra(PingPlacePicker.EXTRA_PLACE_LAT, location.optDouble("lat"));
            data.putExtra(PingPlacePicker.EXTRA_PLACE_LNG, location.optDouble("lng"));
        }
        if (place.has("rating")) data.putExtra(PingPlacePicker.EXTRA_PLACE_RATING, place.optDouble("rating"));
        setResult(RESULT_OK, data);
        finish();
    }
}
