// Stand-in for the Google Mobile Ads SDK's OnUserEarnedRewardListener (the SDK cannot be had
// here): told when a rewarded ad has been watched through.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}
