// Part of the Google Mobile Ads SDK stand-in (the SDK cannot be had here; no such class in it):
// what the stand-in ad network answers to a load, LOAD_MILLIS after it is asked. A malformed ad
// unit id is an invalid request, no connection a network error; otherwise the AdMob network
// serves an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import com.google.ads.mediation.admob.AdMobAdapter;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Pattern;

public final class StandInAds {
    /** The AdMob network's ad source id. */
    public static final String ADMOB_NETWORK = "5450213213286189855";

    /** How long a load takes. */
    public static final long LOAD_MILLIS = 500;

    /** Callbacks run on the main thread, as the SDK runs them. */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final Pattern AD_UNIT = Pattern.compile("ca-app-pub-\\d+/\\d+");

    /** The application the SDK was initialized with (process-wide, as in the SDK). */
    static volatile Context context;

    private StandInAds() {
    }

    public static Context context() {
        return context;
    }

    /** The load error for [adUnitId], or null when an ad is served. */
    public static LoadAdError refusal(Context context, String adUnitId) {
        if (adUnitId == null || !AD_UNIT.matcher(adUnitId).matches()) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid request: malformed ad unit id '" + adUnitId + "'", null);
        }
        ConnectivityManager connectivity = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        if (connectivity != null && (network == null || !network.isConnected())) {
            return new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error: no connection", null);
        }
        return null;
    }

    /** The response of an ad served by the AdMob network after [latencyMillis]. */
    public static ResponseInfo served(long latencyMillis) {
        AdapterResponseInfo admob = new AdapterResponseInfo("AdMob Network", ADMOB_NETWORK,
                "AdMob (default)", ADMOB_NETWORK, AdMobAdapter.class.getName(), latencyMillis, null);
        return new ResponseInfo(UUID.randomUUID().toString(), admob, Collections.singletonList(admob));
    }

    /** What an impression of the stand-in's ads earns: nothing. */
    public static AdValue noRevenue() {
        return new AdValue(AdValue.PRECISION_UNKNOWN, "USD", 0);
    }
}
