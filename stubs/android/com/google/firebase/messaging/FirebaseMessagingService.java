// Stand-in for Firebase's FirebaseMessagingService (firebase-messaging), kept out of the build as a
// push service that can't be had here: a plain Service whose callbacks the app overrides; nothing
// arrives on its own, tests call onMessageReceived / onNewToken on the app's service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
