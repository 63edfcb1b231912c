/*
 * Builds Directions request URLs and fetches them, turning every outcome into a routes array. A
 * caller first turns origin, destination, time and the index-coded options into a URL with
 * getDirectionsUrl, then passes that string to get. get runs it through HttpMethod and always
 * hands the callback a JSONArray, never null.
 */
package com.RenreTia.Ride.Tools.GoogleAPI;

import com.RenreTia.Constants;
import com.RenreTia.Ride.Tools.HttpMethod;
import com.RenreTia.Ride.Tools.Method;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Google Directions web API: builds the request URL and hands the "routes" array back on the main
 * thread (empty when the status is not OK or the call fails).
 */
public class DirectionGet {
    /**
     * Lookup tables indexed by the int arguments of getDirectionsUrl; an index outside them throws
     * ArrayIndexOutOfBoundsException. Slot 0 of the last two is a blank that is never appended,
     * because 0 there means the parameter is left out.
     */
    private static final String[] MODE = {"driving", "walking", "bicycling", "transit"};
    private static final String[] TRANSIT_MODE = {"", "bus", "train", "subway", "tram", "rail"};
    private static final String[] ROUTING_PREFERENCE = {"", "less_walking", "fewer_transfers"};

    public interface DirectionCallback {
        void onResult(JSONArray routes);
    }

    /**
     * origin and destination are "lat,lng" or an address. mode: 0 driving, 1 walking,
     * 2 bicycling, 3 transit (with alternatives). transitMode: 0 any, 1 bus, 2 train, 3 subway,
     * 4 tram, 5 rail. routingPreference: 0 none, 1 less_walking, 2 fewer_transfers. The departure
     * time is in seconds; a value in milliseconds (above 10^11) is turned into seconds.
     */
    public static String getDirectionsUrl(String origin, String destination, long departureTime,
                                          int mode, int transitMode, int routingPreference) {
        // Example: 200000000000 is above the limit and becomes 200000000; 1500000000 is kept as it
        // is.
        if (departureTime > 100000000000L)
            departureTime /= 1000;
        // Constants.getGoogleAPIURL() is joined directly to the path, so it has to end with a
        // slash.
        StringBuilder url = new StringBuilder(Constants.getGoogleAPIURL())
                .append("maps/api/directions/json?origin=").append(encode(origin))
                .append("&destination=").append(encode(destination))
                .append("&region=tw&language=zh-TW")
                .append("&mode=").append(MODE[mode]);
        // Zero or a negative time leaves departure_time out of the URL.
        if (departureTime > 0)
            url.append("&departure_time=").append(departureTime);
        // For any other mode, transitMode and routingPreference are ignored and never index the
        // tables.
        if (mode == 3) {
            url.append("&alternatives=true");
            if (transitMode > 0)
                url.append("&transit_mode=").append(TRANSIT_MODE[transitMode]);
            if (routingPreference > 0)
                url.append("&transit_routing_preference=").append(ROUTING_PREFERENCE[routingPreference]);
        }
        return url.append("&key=YOUR_GOOGLE_MAPS_API_KEY").toString();
    }

    private static String encode(String text) {
        try {
            // Form-encodes the text, so a space becomes + and the comma of "lat,lng" becomes %2C.
            // Every Java runtime supports UTF-8, so the raw-text fallback is not expected to run.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static void get(String url, DirectionCallback callback) {
        HttpMethod.httpGet(url, body -> {
            JSONArray routes = new JSONArray();
            try {
                if (body != null) {
                    JSONObject jsonObject = new JSONObject(body);
                    // A missing status throws JSONException and is caught; any status other than
                    // OK also leaves the empty array.
                    if (jsonObject.getString("status").equals("OK"))
                        routes = jsonObject.getJSONArray("routes");
                }
            } catch (Exception e) {
                Method.logE("DirectionGet", e.toString());
            }
            // Runs on the main thread, because HttpMethod posts this lambda there.
            callback.onResult(routes);
        });
    }
}
