// Stand-in for the Google Mobile Ads SDK's RewardedAdPreloader (the SDK cannot be had here):
// rewarded ads kept ready per preload id (see StandInPreloader).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.preload.StandInPreloader;

public final class RewardedAdPreloader {
    private static final StandInPreloader<RewardedAd> ADS = new StandInPreloader<>(RewardedAd::new);

    private RewardedAdPreloader() {
    }

    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        return ADS.start(preloadId, configuration, callback);
    }

    public static RewardedAd pollAd(String preloadId) {
        return ADS.poll(preloadId);
    }

    public static boolean isAdAvailable(String preloadId) {
        return ADS.isAdAvailable(preloadId);
    }
}
