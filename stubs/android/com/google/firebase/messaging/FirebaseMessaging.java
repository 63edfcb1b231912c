// Stand-in for Firebase's FirebaseMessaging (firebase-messaging), kept out of the build as a push
// service that can't be had here: topic subscriptions are kept locally and succeed at once.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            // Only recorded, and the Task is already complete, unlike the SDK, which registers the
            // topic with the server first.
            topics.add(topic);
        }
        return Tasks.forResult(null);
    }

    /** Test hook (not part of the real API): the topics subscribed so far. */
    public Set<String> getTopicsForTest() {
        synchronized (topics) {
            return new LinkedHashSet<>(topics);
        }
    }
}
