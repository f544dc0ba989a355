// Stand-in for the Google Mobile Ads SDK's PreloadCallbackV2 (the SDK cannot be had here): a
// preloader's events for one preload id. An interface here, the form the plugin implements.
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.ResponseInfo;

public interface PreloadCallbackV2 {
    void onAdPreloaded(String preloadId, ResponseInfo responseInfo);

    void onAdFailedToPreload(String preloadId, AdError adError);

    void onAdsExhausted(String preloadId);
}
