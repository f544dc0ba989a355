// Stand-in for the AppLovin MAX rewarded ad (the ad SDK cannot be had here): one instance per ad
// unit, as in the SDK; an ad played to its end grants the default reward. See MaxFullscreenAd.
package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;
import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenAd {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private MaxRewardedAd(AppLovinSdk sdk, String adUnitId) {
        super(sdk, adUnitId, MaxAdFormat.REWARDED);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Context context) {
        AppLovinSdk sdk = AppLovinSdk.getInstance(context);
        MaxRewardedAd ad = INSTANCES.get(adUnitId);
        if (ad == null || ad.sdk != sdk) {
            ad = new MaxRewardedAd(sdk, adUnitId);
            INSTANCES.put(adUnitId, ad);
        }
        return ad;
    }

    @Override
    void onPlayedToEnd(MaxAd ad) {
        if (listener instanceof MaxRewardedAdListener) {
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward(MaxReward.DEFAULT_LABEL, MaxReward.DEFAULT_AMOUNT));
        }
    }
}
