// Stand-in for the AppLovin MAX interstitial ad (the ad SDK cannot be had here); see MaxFullscreenAd.
package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;

public class MaxInterstitialAd extends MaxFullscreenAd {
    public MaxInterstitialAd(String adUnitId, Context context) {
        super(AppLovinSdk.getInstance(context), adUnitId, MaxAdFormat.INTERSTITIAL);
    }
}
