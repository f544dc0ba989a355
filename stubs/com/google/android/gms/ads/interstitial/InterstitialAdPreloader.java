// Stand-in for the Google Mobile Ads SDK's InterstitialAdPreloader (the SDK cannot be had here):
// interstitials kept ready per preload id (see StandInPreloader).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.preload.StandInPreloader;

public final class InterstitialAdPreloader {
    private static final StandInPreloader<InterstitialAd> ADS = new StandInPreloader<>(InterstitialAd::new);

    private InterstitialAdPreloader() {
    }

    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        return ADS.start(preloadId, configuration, callback);
    }

    public static InterstitialAd pollAd(String preloadId) {
        return ADS.poll(preloadId);
    }

    public static boolean isAdAvailable(String preloadId) {
        return ADS.isAdAvailable(preloadId);
    }
}
