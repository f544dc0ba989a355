// Stand-in for the Metica callback interface MeticaAdsLoadCallback (the ad SDK cannot be had here).
package com.metica.ads;

public interface MeticaAdsLoadCallback {
    void onAdLoadSuccess(MeticaAd ad);
    void onAdLoadFailed(MeticaAdError error);
}
