// Stand-in for the AppLovin MAX banner view (the ad SDK cannot be had here): loads on request,
// reports each loaded ad with its revenue, reports a tap as a click, and reloads every
// REFRESH_MS while auto-refresh is on.
package com.applovin.mediation.ads;

import android.view.View;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;
import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends View {
    public static final long REFRESH_MS = 10_000;

    private final AppLovinSdk sdk;
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Map<String, String> extras = new HashMap<>();
    private final Map<String, Object> localExtras = new HashMap<>();
    private final Runnable refresh = this::loadAd;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    private boolean autoRefresh = true;
    private boolean destroyed;
    private Runnable pending;
    private MaxAd ad;

    /**
     * The stub ignores the configuration argument; in the SDK it sets the banner's adaptive type
     * and width.
     */
    public MaxAdView(String adUnitId, MaxAdFormat format, MaxAdViewConfiguration configuration) {
        this(AppLovinSdk.current(), adUnitId, format);
    }

    private MaxAdView(AppLovinSdk sdk, String adUnitId, MaxAdFormat format) {
        super(sdk.getContext());
        this.sdk = sdk;
        this.adUnitId = adUnitId;
        this.format = format;
        setOnClickListener(v -> {
            if (ad != null && listener != null) listener.onAdClicked(ad);
        });
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    /**
     * The stub stores extra parameters but never reads them, so keys such as adaptive_banner
     * change nothing here; the SDK acts on them.
     */
    public void setExtraParameter(String key, String value) {
        extras.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtras.put(key, value);
    }

    public void loadAd() {
        if (destroyed || pending != null) return;
        AdServer.MAIN.removeCallbacks(refresh);
        pending = AdServer.request(sdk, adUnitId, format, localExtras, new AdServer.Answer() {
            @Override
            public void loaded(MaxAd loaded) {
                pending = null;
                ad = loaded;
                loaded.setPlacement(placement);
                if (listener != null) listener.onAdLoaded(loaded);
                // The stub reports revenue on every load, always zero because its MaxAd.getRevenue
                // returns 0, where the SDK passes the real earnings.
                if (revenueListener != null) revenueListener.onAdRevenuePaid(loaded);
                scheduleRefresh();
            }

            @Override
            public void failed(MaxError error) {
                pending = null;
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
                scheduleRefresh();
            }
        });
    }

    private void scheduleRefresh() {
        if (autoRefresh && !destroyed) AdServer.MAIN.postDelayed(refresh, REFRESH_MS);
    }

    public void startAutoRefresh() {
        if (autoRefresh) return;
        autoRefresh = true;
        if (pending == null) scheduleRefresh();
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        AdServer.MAIN.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        AdServer.MAIN.removeCallbacks(refresh);
        if (pending != null) AdServer.MAIN.removeCallbacks(pending);
        pending = null;
        listener = null;
        revenueListener = null;
    }
}
