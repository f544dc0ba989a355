// Stand-in for the Google Mobile Ads SDK's MobileAds (the SDK cannot be had here). initialize keeps
// the application for later loads and, once started (START_MILLIS), reports on the main thread the
// SDK itself ready, with the time it took; no mediation adapters are present. The ad inspector is
// a full-screen dialog; closing it reports closed without error.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;
import java.util.Map;

public final class MobileAds {
    public static final long START_MILLIS = 200;

    private static volatile RequestConfiguration requestConfiguration;

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        StandInAds.context = context.getApplicationContext();
        long started = SystemClock.uptimeMillis();
        StandInAds.MAIN.postDelayed(() -> {
            int latency = (int) (SystemClock.uptimeMillis() - started);
            AdapterStatus sdk = new AdapterStatus() {
                @Override
                public State getInitializationState() {
                    return State.READY;
                }

                @Override
                public String getDescription() {
                    return "Ready";
                }

                @Override
                public int getLatency() {
                    return latency;
                }
            };
            Map<String, AdapterStatus> statuses = Collections.singletonMap(MobileAds.class.getName(), sdk);
            listener.onInitializationComplete(() -> statuses);
        }, START_MILLIS);
    }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        Dialog inspector = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        inspector.setOnDismissListener(d -> listener.onAdInspectorClosed(null));
        inspector.show();
    }
}
