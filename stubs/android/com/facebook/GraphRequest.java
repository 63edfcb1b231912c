// Stand-in for the Facebook SDK's GraphRequest (facebook-core), kept out of the build as a sign-in
// service that can't be had here: answers /me (ids_for_business) and /me/friends from data held here
// for the token's user, never over the network, on the main looper like the SDK's async requests.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphRequest {
    /** The app the business-scoped ids belong to. */
    static final String APP_ID = "1000000000000001";

    private static final Map<String, List<String>> friends = new HashMap<>();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // The answer is built at once on the calling thread and only its delivery is posted, while
        // the SDK runs the request in the background and returns a GraphRequestAsyncTask.
        GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onCompleted(response);
        });
    }

    private GraphResponse answer() {
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        try {
            if (accessToken == null) return error("An active access token must be used");
            String userId = accessToken.getUserId();
            JSONObject body = new JSONObject();
            if (path.equals("me")) {
                body.put("id", userId);
                String fields = parameters.getString("fields", "");
                // Other requested fields are ignored here, where the SDK lets the server answer
                // each field; ids_for_business gives one entry, for the fixed app id.
                if (Arrays.asList(fields.split(",")).contains("ids_for_business")) {
                    JSONObject id = new JSONObject().put("id", userId).put("app", new JSONObject().put("id", APP_ID));
                    body.put("ids_for_business", new JSONObject().put("data", new JSONArray().put(id)));
                }
            } else if (path.equals("me/friends")) {
                JSONArray data = new JSONArray();
                List<String> ids;
                synchronized (friends) {
                    ids = new ArrayList<>(friends.containsKey(userId) ? friends.get(userId) : new ArrayList<>());
                }
                for (String friendId : ids) {
                    data.put(new JSONObject().put("id", friendId));
                }
                body.put("data", data);
                body.put("summary", new JSONObject().put("total_count", data.length()));
            } else {
                return error("Unknown path components: /" + path);
            }
            return new GraphResponse(body.toString(), body);
        } catch (JSONException e) {
            return error(e.toString());
        }
    }

    private static GraphResponse error(String message) {
        return new GraphResponse("{\"error\":{\"message\":" + JSONObject.quote(message) + "}}", null);
    }

    /** Stand-in data (not part of the real API): the Facebook friends of a user who use this app. */
    public static void setFriendsForTest(String userId, String... friendIds) {
        synchronized (friends) {
            friends.put(userId, new ArrayList<>(Arrays.asList(friendIds)));
        }
    }
}
