// Stand-in for an AppLovin MAX error (the ad SDK cannot be had here).
package com.applovin.mediation;

public class MaxError {
    private final int code;
    private final String message;
    private final long requestLatencyMillis;

    public MaxError(int code, String message, long requestLatencyMillis) {
        this.code = code;
        this.message = message;
        this.requestLatencyMillis = requestLatencyMillis;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getAdLoadFailureInfo() {
        return null;
    }

    /** No mediated network answered: the errors come from the stand-in SDK itself. */
    public int getMediatedNetworkErrorCode() {
        return 0;
    }

    public String getMediatedNetworkErrorMessage() {
        return null;
    }

    public long getRequestLatencyMillis() {
        return requestLatencyMillis;
    }

    /** The stand-in's errors come before any waterfall runs. */
    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }
}
