// Stand-in for the Facebook SDK's FacebookCallback (facebook-core), kept out of the build as a
// sign-in service that can't be had here: the outcome of a login.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
