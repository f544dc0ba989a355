// Stand-in for the Metica SDK entry point (the ad SDK cannot be had here). Metica mediates
// through AppLovin MAX: initialize starts the AppLovin SDK with the key of its mediation info,
// then answers with the user id (the given one, or a new one) and the user's smart-floors group,
// one user in ten by user id being held out.
package com.metica;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.metica.ads.MeticaAds;
import com.metica.ads.MeticaMediationInfo;
import com.metica.internal.util.MeticaLogger;
import java.util.UUID;

public class MeticaSdk {
    /** How long the stand-in's own start takes, before it starts AppLovin. */
    private static final long INIT_MS = 300;

    private static MeticaAds ads;

    private MeticaSdk() {
    }

    public static void initialize(Activity activity, MeticaInitConfig config, MeticaMediationInfo mediation, MeticaInitCallback callback) {
        Context app = activity.getApplicationContext();
        new Handler(Looper.getMainLooper()).postDelayed(() -> AppLovinSdk.getInstance(app).initialize(
                AppLovinSdkInitializationConfiguration.builder(mediation.getSdkKey(), app).setMediationProvider("max").build(),
                configuration -> {
                    synchronized (MeticaSdk.class) {
                        ads = new MeticaAds(app);
                    }
                    String userId = config.getUserId() != null ? config.getUserId() : UUID.randomUUID().toString();
                    MeticaUserGroup group = Math.floorMod(userId.hashCode(), 10) == 0 ? MeticaUserGroup.HOLDOUT : MeticaUserGroup.TRIAL;
                    if (MeticaLogger.isEnabled()) Log.i("Metica", "initialized for user " + userId + " in group " + group);
                    callback.onInit(new MeticaInitResponse(userId, new MeticaSmartFloors(group, false)));
                }), INIT_MS);
    }

    public static synchronized MeticaAds getAds() {
        if (ads == null) throw new IllegalStateException("Metica is not initialized");
        return ads;
    }
}
