// Stand-in for the Facebook SDK's AccessToken (facebook-core), kept out of the build as a sign-in
// service that can't be had here: the token of a stand-in login, and the current one, whose changes
// reach every AccessTokenTracker.
package com.facebook;

import java.util.ArrayList;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        if (old == accessToken) return;
        // Trackers are called at once on the caller's thread here, while the SDK tells them
        // through a local broadcast.
        for (AccessTokenTracker tracker : new ArrayList<>(AccessTokenTracker.trackers)) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }
}
