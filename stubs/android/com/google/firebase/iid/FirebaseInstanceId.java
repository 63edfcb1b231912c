// Stand-in for Firebase's FirebaseInstanceId (firebase-iid), kept out of the build as a push service
// that can't be had here: a push token made locally, once per process, in a completed Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final InstanceIdResult result;

    private FirebaseInstanceId() {
        // A random UUID as 32 hex digits, made here and never issued by the push service.
        result = new InstanceIdResult(UUID.randomUUID().toString().replace("-", ""));
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(result);
    }
}
