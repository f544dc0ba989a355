// Stand-in for the Google Mobile Ads SDK's AdView (the SDK cannot be had here): a banner view of
// its ad size. loadAd asks the stand-in network (StandInAds) on the main thread and reports loaded
// or failed to the AdListener; an ad's impression, when the view is first shown with it, reports
// its paid event; a click reports clicked.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

public final class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private int loads;
    private boolean loaded;
    private boolean impressed;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (loaded && adListener != null) adListener.onAdClicked();
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /** Loads a new ad in place of the one shown; a later load supersedes one still running. */
    public void loadAd(AdRequest request) {
        int load = ++loads;
        long started = SystemClock.uptimeMillis();
        StandInAds.MAIN.postDelayed(() -> {
            if (destroyed || load != loads) return;
            LoadAdError error = StandInAds.refusal(getContext(), adUnitId);
            loaded = error == null;
            impressed = false;
            responseInfo = loaded ? StandInAds.served(SystemClock.uptimeMillis() - started) : null;
            if (adListener != null) {
                if (loaded) adListener.onAdLoaded();
                else adListener.onAdFailedToLoad(error);
            }
            impression();
        }, StandInAds.LOAD_MILLIS);
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        impression();
    }

    /** The first time the view is on screen with a loaded ad, the ad's impression is paid. */
    private void impression() {
        if (!loaded || impressed || !isShown()) return;
        impressed = true;
        ResponseInfo shown = responseInfo;
        StandInAds.MAIN.post(() -> {
            if (onPaidEventListener != null && shown == responseInfo) {
                onPaidEventListener.onPaidEvent(StandInAds.noRevenue());
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = adSize == null ? 0 : adSize.getWidthInPixels(getContext());
        int height = adSize == null ? 0 : adSize.getHeightInPixels(getContext());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
