// Stand-in for the AppLovin MAX callback interface MaxRewardedAdListener (the ad SDK cannot be had here).
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
