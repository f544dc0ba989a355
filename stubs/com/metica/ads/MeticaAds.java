// Stand-in for the Metica ads interface (the ad SDK cannot be had here). Metica mediates through
// AppLovin MAX: privacy flags go to AppLovin, and each interstitial or rewarded ad unit is served
// by a MAX ad (see the MAX stand-ins) whose callbacks are handed on as Metica callbacks. The
// stand-in's ads do not expire, and it delivers every callback on the main thread.
package com.metica.ads;

import android.app.Activity;
import android.content.Context;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxFullscreenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one Unit per format and ad unit id, made on first use by any load, ready check, show or
 * parameter call, so that calls naming the same id reach the same MAX ad. A Unit holds only the
 * latest load and show callbacks: a later load or show replaces the earlier callback, and events
 * that arrive before one is set are dropped.
 */
public class MeticaAds {
    public static final PrivacySettings privacySettings = new PrivacySettings();

    public static class PrivacySettings {
        public void setHasUserConsent(boolean hasUserConsent, Context context) {
            AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);
        }

        public void setDoNotSell(boolean doNotSell, Context context) {
            AppLovinPrivacySettings.setDoNotSell(doNotSell, context);
        }
    }

    public static void setRevenueCallbackDelivery(CallbackDelivery delivery) {
    }

    private final Context context;
    private final Map<String, Unit> units = new HashMap<>();

    public MeticaAds(Context context) {
        this.context = context;
    }

    /** One ad unit of one format, served by its MAX ad. */
    private static final class Unit implements MaxRewardedAdListener, MaxAdRevenueListener {
        final MaxFullscreenAd ad;
        MeticaAdsLoadCallback load;
        MeticaAdsShowCallback show;

        Unit(MaxFullscreenAd ad) {
            this.ad = ad;
            ad.setListener(this);
            ad.setRevenueListener(this);
        }

        @Override public void onAdLoaded(MaxAd ad) { if (load != null) load.onAdLoadSuccess(new MeticaAd(ad)); }
        @Override public void onAdLoadFailed(String adUnitId, MaxError error) { if (load != null) load.onAdLoadFailed(new MeticaAdError(error)); }
        @Override public void onAdDisplayed(MaxAd ad) { if (show != null) show.onAdShowSuccess(new MeticaAd(ad)); }
        @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) { if (show != null) show.onAdShowFailed(new MeticaAd(ad), new MeticaAdError(error)); }
        @Override public void onAdHidden(MaxAd ad) { if (show != null) show.onAdHidden(new MeticaAd(ad)); }
        @Override public void onAdClicked(MaxAd ad) { if (show != null) show.onAdClicked(new MeticaAd(ad)); }
        @Override public void onAdRevenuePaid(MaxAd ad) { if (show != null) show.onAdRevenuePaid(new MeticaAd(ad)); }
        @Override public void onUserRewarded(MaxAd ad, MaxReward reward) { if (show != null) show.onAdRewarded(new MeticaAd(ad)); }
    }

    private synchronized Unit unit(boolean rewarded, String adUnitId) {
        // The key is prefixed with the format, so an interstitial and a rewarded unit sharing the
        // id abc stay apart as interstitial|abc and rewarded|abc.
        return units.computeIfAbsent((rewarded ? "rewarded|" : "interstitial|") + adUnitId, k -> new Unit(rewarded
                ? MaxRewardedAd.getInstance(adUnitId, context) : new MaxInterstitialAd(adUnitId, context)));
    }

    public void setInterstitialExpiredAdReloadedCallback(MeticaAdsExpirationCallback callback) {
    }

    public void setRewardedExpiredAdReloadedCallback(MeticaAdsExpirationCallback callback) {
    }

    public void loadInterstitial(String adUnitId, MeticaAdsLoadCallback callback) {
        load(unit(false, adUnitId), callback);
    }

    public void loadRewarded(String adUnitId, MeticaAdsLoadCallback callback) {
        load(unit(true, adUnitId), callback);
    }

    private static void load(Unit unit, MeticaAdsLoadCallback callback) {
        unit.load = callback;
        unit.ad.loadAd();
    }

    public boolean isInterstitialReady(String adUnitId) {
        return unit(false, adUnitId).ad.isReady();
    }

    public boolean isRewardedReady(String adUnitId) {
        return unit(true, adUnitId).ad.isReady();
    }

    public void showInterstitial(Activity activity, String adUnitId, String placement, String customData, MeticaAdsShowCallback callback) {
        show(unit(false, adUnitId), activity, placement, customData, callback);
    }

    public void showRewarded(Activity activity, String adUnitId, String placement, String customData, MeticaAdsShowCallback callback) {
        show(unit(true, adUnitId), activity, placement, customData, callback);
    }

    private static void show(Unit unit, Activity activity, String placement, String customData, MeticaAdsShowCallback callback) {
        unit.show = callback;
        unit.ad.showAd(placement, customData, activity);
    }

    public void setInterstitialExtraParameter(String adUnitId, String key, String value) {
        unit(false, adUnitId).ad.setExtraParameter(key, value);
    }

    public void setRewardedAdExtraParameter(String adUnitId, String key, String value) {
        unit(true, adUnitId).ad.setExtraParameter(key, value);
    }

    public void setInterstitialLocalExtraParameter(String adUnitId, String key, Object value) {
        unit(false, adUnitId).ad.setLocalExtraParameter(key, value);
    }

    public void setRewardedAdLocalExtraParameter(String adUnitId, String key, Object value) {
        unit(true, adUnitId).ad.setLocalExtraParameter(key, value);
    }

    public MeticaAdView createBannerAdView(String adUnitId) {
        return new MeticaAdView(context, adUnitId);
    }
}
