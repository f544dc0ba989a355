// Part of the AppLovin MAX stand-in (the ad SDK cannot be had here): what interstitial and
// rewarded ads share. A load answers through AdServer; a show of a ready ad reports displayed and
// revenue at once, plays for SHOW_MS, then reports its end (the reward, for rewarded) and hidden.
// A show without a ready ad fails as the SDK's "not ready".
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;
import java.util.HashMap;
import java.util.Map;

public abstract class MaxFullscreenAd {
    public static final long SHOW_MS = 1000;

    final AppLovinSdk sdk;
    final String adUnitId;
    private final MaxAdFormat format;
    private final Map<String, String> extras = new HashMap<>();
    private final Map<String, Object> localExtras = new HashMap<>();
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private Runnable pending;
    private MaxAd loaded;

    MaxFullscreenAd(AppLovinSdk sdk, String adUnitId, MaxAdFormat format) {
        this.sdk = sdk;
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    /** The stand-in's ads do not expire. */
    public void setExpirationListener(MaxAdExpirationListener listener) {
    }

    public void setExtraParameter(String key, String value) {
        extras.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtras.put(key, value);
    }

    public void loadAd() {
        if (pending != null) return;
        pending = AdServer.request(sdk, adUnitId, format, localExtras, new AdServer.Answer() {
            @Override
            public void loaded(MaxAd ad) {
                pending = null;
                loaded = ad;
                if (listener != null) listener.onAdLoaded(ad);
            }

            @Override
            public void failed(MaxError error) {
                pending = null;
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
            }
        });
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void showAd(String placement, String customData, Activity activity) {
        MaxAd ad = loaded;
        if (ad == null) {
            MaxAd none = new MaxAd(format, adUnitId, null, 0, null);
            AdServer.MAIN.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(none, new MaxError(AdServer.FULLSCREEN_AD_NOT_READY, "Ad not ready", 0));
            });
            return;
        }
        loaded = null;
        ad.setPlacement(placement);
        AdServer.MAIN.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
        AdServer.MAIN.postDelayed(() -> {
            onPlayedToEnd(ad);
            if (listener != null) listener.onAdHidden(ad);
        }, SHOW_MS);
    }

    /** The ad played to its end, before it closes. */
    void onPlayedToEnd(MaxAd ad) {
    }
}
