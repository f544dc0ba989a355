// Stand-in for the Metica banner view (the ad SDK cannot be had here): a MAX banner view inside
// (see the MAX stand-ins) whose load, click and revenue reports are handed on as Metica callbacks.
package com.metica.ads;

import android.content.Context;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

/**
 * Wraps a MAX banner view that fills this frame, in the leader format on tablets. It hands on
 * load, load failure, click and revenue reports as Metica callbacks and drops the other MAX
 * events, and every other method passes straight to the MAX view.
 */
public class MeticaAdView extends FrameLayout {
    private final MaxAdView adView;

    MeticaAdView(Context context, String adUnitId) {
        super(context);
        adView = new MaxAdView(adUnitId, AppLovinSdkUtils.isTablet(context) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER,
                MaxAdViewConfiguration.builder().build());
        addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(MeticaAdsAdViewCallback callback) {
        adView.setListener(new MaxAdViewAdListener() {
            @Override public void onAdLoaded(MaxAd ad) { callback.onAdLoadSuccess(new MeticaAd(ad)); }
            @Override public void onAdLoadFailed(String adUnitId, MaxError error) { callback.onAdLoadFailed(new MeticaAdError(error)); }
            @Override public void onAdClicked(MaxAd ad) { callback.onAdClicked(new MeticaAd(ad)); }
            @Override public void onAdDisplayed(MaxAd ad) { }
            @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) { }
            @Override public void onAdHidden(MaxAd ad) { }
            @Override public void onAdExpanded(MaxAd ad) { }
            @Override public void onAdCollapsed(MaxAd ad) { }
        });
        adView.setRevenueListener(ad -> callback.onAdRevenuePaid(new MeticaAd(ad)));
    }

    public void load() {
        adView.loadAd();
    }

    public void startAutoRefresh() {
        adView.startAutoRefresh();
    }

    public void stopAutoRefresh() {
        adView.stopAutoRefresh();
    }

    public void setPlacement(String placement) {
        adView.setPlacement(placement);
    }

    public void setExtraParameterForKey(String key, String value) {
        adView.setExtraParameter(key, value);
    }

    public void setLocalExtraParameterForKey(String key, Object value) {
        adView.setLocalExtraParameter(key, value);
    }

    public void destroy() {
        adView.destroy();
    }
}
