// Stand-in for FCM's RemoteMessage (Firebase cannot be had here): one message as FCM delivers it in
// a bundle: "google.message_id", "from", "google.sent_time", the notification's
// "gcm.notification.title"/"gcm.notification.body", and the data pairs.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The data pairs: the string extras that are not FCM's own fields. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            boolean own = key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                || key.equals("collapse_key") || key.equals("message_type");
            if (!own && value instanceof String) data.put(key, (String) value);
        }
        return data;
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public long getSentTime() {
        Object time = bundle.get("google.sent_time");
        if (time instanceof Number) return ((Number) time).longValue();
        try {
            return time instanceof String ? Long.parseLong((String) time) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public Notification getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    /**
     * Only the title and body are kept here; the SDK's Notification also offers other fields, such
     * as the icon, channel id and image URL.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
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
