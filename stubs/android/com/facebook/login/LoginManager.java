// Stand-in for the Facebook SDK's LoginManager (facebook-login), kept out of the build as a sign-in
// service that can't be had here: a login hands a LoginResult with a new AccessToken to the callback
// registered last, on the main looper. There is no Facebook screen for a user to sign in on, so a
// login is a cancel unless a test has named the user who signs in (setLoginUserForTest).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static LoginManager instance;
    private static String loginUser;

    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The CallbackManager is ignored here, while the SDK registers the callback with it.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The activity and permissions are ignored, where the SDK opens its login screen.
        String userId = loginUser;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (userId == null) {
                callback.onCancel();
                return;
            }
            AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** Test hook (not part of the real API): the Facebook user id that the next logins sign in as; null cancels them. */
    public static void setLoginUserForTest(String userId) {
        loginUser = userId;
    }
}
