// Stand-in for the Facebook SDK's LoginResult (facebook-login), kept out of the build as a sign-in
// service that can't be had here: the token a successful login gives.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
