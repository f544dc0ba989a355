// Stand-in for the AppLovin MAX callback interface MaxAdViewAdListener (the ad SDK cannot be had here).
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);
    void onAdCollapsed(MaxAd ad);
}
