// Stand-in for the Facebook SDK's GraphResponse (facebook-core), kept out of the build as a sign-in
// service that can't be had here: the body of a stand-in Graph answer.
package com.facebook;

import org.json.JSONObject;

/**
 * Has no getError, unlike the SDK, so a failure shows only in the raw text.
 */
public class GraphResponse {
    private final String rawResponse;
    private final JSONObject jsonObject;

    GraphResponse(String rawResponse, JSONObject jsonObject) {
        this.rawResponse = rawResponse;
        this.jsonObject = jsonObject;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    /** The answer as JSON, or null when the request failed. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
