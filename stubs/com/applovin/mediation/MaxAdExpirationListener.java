// Stand-in for the AppLovin MAX callback interface MaxAdExpirationListener (the ad SDK cannot be had here).
package com.applovin.mediation;

public interface MaxAdExpirationListener {
    void onExpiredAdReloaded(MaxAd expiredAd, MaxAd newAd);
}
