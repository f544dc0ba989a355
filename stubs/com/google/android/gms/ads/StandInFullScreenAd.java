// Part of the Google Mobile Ads SDK stand-in (the SDK cannot be had here; no such class in it):
// what its InterstitialAd and RewardedAd share. Shown, the ad puts its screen, a full-screen
// dialog, over the Activity and reports shown, impression and paid; it plays for PLAY_MILLIS,
// then closes; closing (also early, by back) reports dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

public abstract class StandInFullScreenAd {
    public static final long PLAY_MILLIS = 5000;

    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    protected StandInFullScreenAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    /** Shows the ad's screen; [played], if given, runs when the ad has played to its end. */
    protected void present(Activity activity, Runnable played) {
        Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View art = new View(activity);
        art.setBackgroundColor(Color.BLACK);
        screen.setContentView(art);
        Runnable end = () -> {
            if (played != null) played.run();
            screen.dismiss();
        };
        screen.setOnShowListener(d -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(StandInAds.noRevenue());
            StandInAds.MAIN.postDelayed(end, PLAY_MILLIS);
        });
        screen.setOnDismissListener(d -> {
            StandInAds.MAIN.removeCallbacks(end);
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
        screen.show();
    }
}
