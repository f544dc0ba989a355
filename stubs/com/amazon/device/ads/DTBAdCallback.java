// Stand-in for the Amazon APS bid callback (the ad SDK cannot be had here).
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onSuccess(DTBAdResponse response);

    void onFailure(AdError error);
}
