// Stand-in for the Google Mobile Ads SDK's InterstitialAd (the SDK cannot be had here): a
// preloaded interstitial; see StandInFullScreenAd for what showing it does.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInFullScreenAd;

public final class InterstitialAd extends StandInFullScreenAd {
    InterstitialAd(ResponseInfo responseInfo) {
        super(responseInfo);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
