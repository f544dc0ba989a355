// Stand-in for Firebase Cloud Messaging (Firebase cannot be had here): a registration token made from
// the installation id at first use and kept for the install, the auto-init switch, and the topic
// subscriptions (names FCM accepts), kept in the app's private storage; there is no FCM server.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The token here is made once and never changes afterwards, whereas FCM can rotate the tokens the
 * SDK hands out.
 */
public class FirebaseMessaging {
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context) {
        prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class, FirebaseMessaging::new);
    }

    public boolean isAutoInitEnabled() {
        return prefs.getBoolean("auto_init", true);
    }

    public void setAutoInitEnabled(boolean enabled) {
        prefs.edit().putBoolean("auto_init", enabled).apply();
    }

    public Task<String> getToken() {
        return FirebaseInstallations.getInstance().getId().continueWithTask(Runnable::run, id -> {
            synchronized (this) {
                String token = prefs.getString("token", null);
                if (token == null) {
                    byte[] bytes = new byte[48];
                    new SecureRandom().nextBytes(bytes);
                    token = id.getResult() + ":APA91b" + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    prefs.edit().putString("token", token).apply();
                }
                return Tasks.forResult(token);
            }
        });
    }

    public Task<Void> subscribeToTopic(String topic) {
        return topics(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return topics(topic, false);
    }

    private synchronized Task<Void> topics(String topic, boolean subscribe) {
        if (topic != null && topic.startsWith("/topics/")) topic = topic.substring("/topics/".length());
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic + " does not match the allowed format " + TOPIC);
        }
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<>()));
        if (subscribe) topics.add(topic);
        else topics.remove(topic);
        prefs.edit().putStringSet("topics", topics).apply();
        // The task completes at once with nothing sent anywhere, whereas the SDK's task completes
        // only after FCM has applied the subscription change.
        return Tasks.forResult(null);
    }
}
