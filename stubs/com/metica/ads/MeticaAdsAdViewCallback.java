// Stand-in for the Metica callback interface MeticaAdsAdViewCallback (the ad SDK cannot be had here).
package com.metica.ads;

public interface MeticaAdsAdViewCallback {
    void onAdLoadSuccess(MeticaAd ad);
    void onAdLoadFailed(MeticaAdError error);
    void onAdClicked(MeticaAd ad);
    void onAdRevenuePaid(MeticaAd ad);
}
