// Stand-in for Firebase's RemoteMessage (firebase-messaging), kept out of the build as a push service
// that can't be had here: a push built from its data map (and, if any, its notification's title and
// body), so tests can deliver it by calling the app's FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;
    private final long sentTime;

    /** A data message sent now. */
    public RemoteMessage(Map<String, String> data) {
        this(data, null, System.currentTimeMillis());
    }

    public RemoteMessage(Map<String, String> data, Notification notification, long sentTime) {
        this.data = new HashMap<>(data);
        this.notification = notification;
        this.sentTime = sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification block, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public long getSentTime() {
        return sentTime;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
