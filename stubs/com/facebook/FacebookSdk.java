// Stand-in for the Facebook SDK's core (sign-in and analytics service, not available here).
// Initializes from the manifest's com.facebook.sdk.ApplicationId and com.facebook.sdk.ClientToken
// meta-data and reports it on the main looper; keeps the settings it is given. Process-wide, as
// in the SDK.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.facebook.appevents.AppEventsLogger;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Reads the app id and client token from manifest meta-data, failing with FacebookException when
 * either is absent, then reports initialization on the main looper; the other setters just store
 * flags.
 */
public final class FacebookSdk {
    public interface InitializeCallback {
        void onInitialized();
    }

    private static boolean initialized;
    private static boolean fullyInitialized;
    private static boolean autoLogAppEvents = true;
    private static boolean advertiserIdCollection = true;
    private static boolean debug;
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);
    private static String applicationId;
    private static String clientToken;
    // The data processing options last set, kept for inspection.
    public static String[] dataProcessingOptions;
    public static int dataProcessingCountry;
    public static int dataProcessingState;
    /** The initialization not yet reported; the report goes to whoever takes it first. */
    public static InitializeCallback pendingInitialize;

    private FacebookSdk() {
    }

    /** A fresh SDK with no user signed in and no events, as in a new process. */
    public static void reset() {
        initialized = false;
        fullyInitialized = false;
        autoLogAppEvents = true;
        advertiserIdCollection = true;
        debug = false;
        loggingBehaviors.clear();
        pendingInitialize = null;
        AccessToken.setCurrentAccessToken(null);
        AppEventsLogger.pending.clear();
    }

    public static String getSdkVersion() {
        // A fixed string here, not the installed SDK's version.
        return "18.0.0-standin";
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        Bundle meta;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new FacebookException(e.toString());
        }
        Object id = meta == null ? null : meta.get("com.facebook.sdk.ApplicationId");
        Object token = meta == null ? null : meta.get("com.facebook.sdk.ClientToken");
        if (id == null || token == null) {
            throw new FacebookException("com.facebook.sdk.ApplicationId and com.facebook.sdk.ClientToken must be set in the manifest");
        }
        applicationId = id.toString();
        clientToken = token.toString();
        initialized = true;
        Log.d("FacebookSdk", "initialized for app " + applicationId + (debug ? ", logging " + loggingBehaviors : ""));
        // Only the last callback is reported: two calls before the posted task runs leave the
        // first callback never called, and reset in between drops the report.
        pendingInitialize = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            InitializeCallback report = pendingInitialize;
            pendingInitialize = null;
            if (report != null) report.onInitialized();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isFullyInitialized() {
        return fullyInitialized;
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEvents = enabled;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEvents;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollection = enabled;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIdCollection;
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
        Log.d("FacebookSdk", "data processing options " + Arrays.toString(options) + " country " + country + " state " + state);
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debug = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
