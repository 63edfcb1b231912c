// Stand-in for the Facebook SDK's AccessTokenTracker (facebook-core), kept out of the build as a
// sign-in service that can't be had here: told each time the current token changes, from creation on.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    static final List<AccessTokenTracker> trackers = new ArrayList<>();

    public AccessTokenTracker() {
        trackers.add(this);
    }

    /**
     * Unlike the SDK, there is no startTracking to resume tracking afterwards.
     */
    public void stopTracking() {
        trackers.remove(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
