// Stand-in for an Amazon APS bid request (the ad SDK cannot be had here): it answers on the main
// thread after BID_MS with a bid for the sizes it was given, or fails when it has none or APS is
// not initialized.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amazon.aps.ads.ApsAdNetworkInfo;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    public static final long BID_MS = 100;

    private List<DTBAdSize> sizes = List.of();

    public DTBAdRequest(Context context, ApsAdNetworkInfo network) {
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    public void loadAd(DTBAdCallback callback) {
        List<DTBAdSize> requested = sizes;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!AdRegistration.isInitialized()) {
                callback.onFailure(new AdError(AdError.ErrorCode.INTERNAL_ERROR, "APS is not initialized"));
            } else if (requested.isEmpty()) {
                callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "no ad size requested"));
            } else {
                callback.onSuccess(new DTBAdResponse(requested));
            }
        }, BID_MS);
    }
}
