// Stand-in for Firebase Analytics (Firebase cannot be had here): keeps the collection switch and the
// app instance id for the install, the user id, user properties and consent; logs what it records
// under the tag "FA", as the SDK's verbose logging does; there is no upload.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAnalytics {
    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private static final String TAG = "FA";
    private final SharedPreferences prefs;
    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    private final Map<String, String> userProperties = new HashMap<>();
    private String userId;

    private FirebaseAnalytics(Context context) {
        prefs = context.getSharedPreferences("com.google.firebase.analytics", Context.MODE_PRIVATE);
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return FirebaseApp.getInstance().get(FirebaseAnalytics.class, FirebaseAnalytics::new);
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        prefs.edit().putBoolean("collection_enabled", enabled).apply();
        Log.v(TAG, "Setting app measurement enabled: " + enabled);
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!prefs.getBoolean("collection_enabled", true)) return;
        Log.v(TAG, "Logging event: name=" + name + ", params=" + params + ", user=" + userId + ", properties=" + userProperties);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.v(TAG, "Setting user id: " + id);
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
        Log.v(TAG, "Setting user property: " + name + "=" + value);
    }

    public synchronized void setConsent(Map<ConsentType, ConsentStatus> settings) {
        consent.putAll(settings);
        Log.v(TAG, "Setting consent: " + consent);
    }

    /** The id of this install, or null while analytics storage is denied. */
    public synchronized Task<String> getAppInstanceId() {
        if (consent.get(ConsentType.ANALYTICS_STORAGE) == ConsentStatus.DENIED) return Tasks.forResult(null);
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).apply();
        }
        return Tasks.forResult(id);
    }
}
