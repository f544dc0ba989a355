// Stand-in for the Metica callback interface MeticaAdsExpirationCallback (the ad SDK cannot be had here).
package com.metica.ads;

public interface MeticaAdsExpirationCallback {
    void onExpiredAdReloaded(MeticaAd expiredAd, MeticaAd newAd);
}
