// Part of the AppLovin MAX stand-in (the ad SDK cannot be had here): answers ad requests on the
// main thread after the SDK's load time for the ad unit. An empty ad unit id fails as the SDK's
// invalid ad unit. An attached APS bid ("amazon_ad_response") is used once: the stand-in's own ads
// earn nothing, so a bid for the format's size (a video bid for fullscreen) wins and serves the ad.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.sdk.AppLovinSdk;
import java.util.Collections;
import java.util.Map;

final class AdServer {
    static final int INVALID_AD_UNIT_ID = -5603;
    static final int FULLSCREEN_AD_NOT_READY = -24;
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface Answer {
        void loaded(MaxAd ad);

        void failed(MaxError error);
    }

    private AdServer() {
    }

    /** Posts the answer to one request; the returned Runnable cancels it when removed from MAIN. */
    static Runnable request(AppLovinSdk sdk, String adUnitId, MaxAdFormat format, Map<String, Object> localExtras, Answer answer) {
        long latency = adUnitId.isEmpty() ? 0 : sdk.loadTimeMs(adUnitId);
        Runnable r = () -> {
            if (adUnitId.isEmpty()) {
                answer.failed(new MaxError(INVALID_AD_UNIT_ID, "Invalid ad unit ID", latency));
                return;
            }
            Object bid = localExtras.remove("amazon_ad_response");
            boolean aps = bid instanceof DTBAdResponse && fits((DTBAdResponse) bid, format);
            MaxMediatedNetworkInfo network = aps
                    ? new MaxMediatedNetworkInfo("APS", "com.applovin.mediation.adapters.AmazonAdMarketplaceMediationAdapter", "")
                    : new MaxMediatedNetworkInfo("AppLovin", "com.applovin.mediation.adapters.AppLovinMediationAdapter", AppLovinSdk.VERSION);
            MaxNetworkResponseInfo response = new MaxNetworkResponseInfo(network, true, latency,
                    MaxNetworkResponseInfo.AdLoadState.AD_LOADED, null);
            answer.loaded(new MaxAd(format, adUnitId, network.getName(), latency,
                    new MaxAdWaterfallInfo("Default Waterfall", latency, Collections.singletonList(response))));
        };
        MAIN.postDelayed(r, latency);
        return r;
    }

    private static boolean fits(DTBAdResponse bid, MaxAdFormat format) {
        int w = format.getSize().getWidth();
        int h = format.getSize().getHeight();
        for (DTBAdSize size : bid.getDTBAds()) {
            if (w == 0 ? size instanceof DTBAdSize.DTBVideo : size.getWidth() == w && size.getHeight() == h) return true;
        }
        return false;
    }
}
