// Stand-in for a Metica ad error (the ad SDK cannot be had here): the MAX error behind it.
package com.metica.ads;

import com.applovin.mediation.MaxError;

public class MeticaAdError {
    private final MaxError error;

    MeticaAdError(MaxError error) {
        this.error = error;
    }

    public Integer getCode() {
        return error.getCode();
    }

    public String getMessage() {
        return error.getMessage();
    }

    public Integer getMediatedNetworkErrorCode() {
        return error.getMediatedNetworkErrorCode();
    }

    public String getMediatedNetworkErrorMessage() {
        return error.getMediatedNetworkErrorMessage();
    }

    public Long getLatency() {
        return error.getRequestLatencyMillis();
    }

    public MeticaAdWaterfallInfo getWaterfallInfo() {
        return error.getWaterfall() == null ? null : new MeticaAdWaterfallInfo(error.getWaterfall());
    }
}
