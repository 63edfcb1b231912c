// Stand-in for Firebase's InstanceIdResult (firebase-iid), kept out of the build as a push service
// that can't be had here: this install's push token.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
