// Stand-in for the Facebook SDK's CallbackManager (facebook-core), kept out of the build as a
// sign-in service that can't be had here. The stand-in login opens no Facebook screen, so no activity
// result is ever its own: LoginManager hands the outcome straight to the registered callback.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** True when the result belonged to a Facebook screen; never, in the stand-in. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
