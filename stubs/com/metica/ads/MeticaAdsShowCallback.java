// Stand-in for the Metica callback interface MeticaAdsShowCallback (the ad SDK cannot be had here).
package com.metica.ads;

public interface MeticaAdsShowCallback {
    void onAdShowSuccess(MeticaAd ad);
    void onAdShowFailed(MeticaAd ad, MeticaAdError error);
    void onAdHidden(MeticaAd ad);
    void onAdClicked(MeticaAd ad);
    void onAdRevenuePaid(MeticaAd ad);
    void onAdRewarded(MeticaAd ad);
}
