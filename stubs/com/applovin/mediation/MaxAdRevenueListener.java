// Stand-in for the AppLovin MAX callback interface MaxAdRevenueListener (the ad SDK cannot be had here).
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
