// Stand-in for the Google Mobile Ads SDK's RewardItem (the SDK cannot be had here): what a watched
// rewarded ad grants.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
