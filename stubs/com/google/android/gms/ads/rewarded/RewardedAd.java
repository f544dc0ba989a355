// Stand-in for the Google Mobile Ads SDK's RewardedAd (the SDK cannot be had here): a preloaded
// rewarded ad; see StandInFullScreenAd for what showing it does. Played to its end, it grants the
// reward (the stand-in's ad units grant one "reward") before its screen closes.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInFullScreenAd;

public final class RewardedAd extends StandInFullScreenAd {
    private static final RewardItem REWARD = new RewardItem() {
        @Override
        public String getType() {
            return "reward";
        }

        @Override
        public int getAmount() {
            return 1;
        }
    };

    RewardedAd(ResponseInfo responseInfo) {
        super(responseInfo);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(activity, () -> listener.onUserEarnedReward(REWARD));
    }
}
