// Stand-in for the AppLovin SDK entry point (the ad SDK cannot be had here): one SDK per
// application, started on the main thread after a short delay; it reports a configuration built
// from its input and tells the ad classes how long a load takes.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppLovinSdk {
    public static final String VERSION = "13.0.0-stand-in";

    /** How long the stand-in takes to start. */
    private static final long INIT_MS = 300;
    /** Load time of an ad unit whose networks were started with the SDK (named in ad_unit_ids, or all when none are named). */
    private static final long WARM_LOAD_MS = 100;
    /** Load time of an ad unit whose networks start on its first load. */
    private static final long COLD_LOAD_MS = 1500;

    private static final String EEA = ",AT,BE,BG,HR,CY,CZ,DK,EE,FI,FR,DE,GR,HU,IE,IT,LV,LT,LU,MT,NL,PL,PT,RO,SK,SI,ES,SE,IS,LI,NO,GB,CH,";

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private volatile AppLovinSdkConfiguration configuration;
    private List<String> warmAdUnits;

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new AppLovinSdk(app);
        return instance;
    }

    /** Stand-in only: the SDK of the running application, for the ad classes built without a Context. */
    public static synchronized AppLovinSdk current() {
        if (instance == null) throw new IllegalStateException("the AppLovin SDK was never created");
        return instance;
    }

    /** Stand-in only: the application context the SDK was created with. */
    public Context getContext() {
        return context;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public boolean isInitialized() {
        return configuration != null;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    /** Starts the SDK; the listener is called on the main thread once it is up. */
    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        long delay;
        synchronized (this) {
            if (warmAdUnits == null) warmAdUnits = new ArrayList<>(config.getAdUnitIds());
            delay = configuration == null ? INIT_MS : 0;
        }
        main.postDelayed(() -> {
            synchronized (this) {
                if (configuration == null) {
                    String country = Locale.getDefault().getCountry();
                    AppLovinSdkConfiguration.ConsentFlowUserGeography geography = country.isEmpty()
                            ? AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN
                            : EEA.contains("," + country + ",") ? AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR
                            : AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER;
                    // Test mode: this device is taken to be one of the test devices named.
                    configuration = new AppLovinSdkConfiguration(country,
                            !config.getTestDeviceAdvertisingIds().isEmpty(), geography);
                }
            }
            listener.onSdkInitialized(configuration);
        }, delay);
    }

    /** Stand-in only: how long a load of this ad unit takes. */
    public synchronized long loadTimeMs(String adUnitId) {
        return warmAdUnits == null || warmAdUnits.isEmpty() || warmAdUnits.contains(adUnitId) ? WARM_LOAD_MS : COLD_LOAD_MS;
    }

    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "mediation debugger shown, " + (isInitialized() ? "SDK initialized" : "SDK not initialized"));
    }
}
