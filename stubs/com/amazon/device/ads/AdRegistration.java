// Stand-in for the Amazon APS registration (the ad SDK cannot be had here): the SDK counts as
// initialized once an app id was given.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static volatile String appId;

    private AdRegistration() {
    }

    public static String getVersion() {
        return "aps-android-9.10.0-stand-in";
    }

    public static AdRegistration getInstance(String appId, Context context) {
        AdRegistration.appId = appId;
        return new AdRegistration();
    }

    public static boolean isInitialized() {
        String id = appId;
        return id != null && !id.isEmpty();
    }
}
