// Stand-in for the Facebook SDK's FacebookException (facebook-core), kept out of the build as a
// sign-in service that can't be had here: the error a login callback may receive.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
