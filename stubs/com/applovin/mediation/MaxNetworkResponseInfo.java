// Stand-in for one network's answer in an AppLovin MAX waterfall (the ad SDK cannot be had here).
package com.applovin.mediation;

public class MaxNetworkResponseInfo {
    public enum AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }

    private final MaxMediatedNetworkInfo mediatedNetwork;
    private final boolean bidding;
    private final long latencyMillis;
    private final AdLoadState adLoadState;
    private final MaxError error;

    /**
     * The public constructor exists only in the stub; in the SDK this type is an interface that
     * apps receive but never build.
     */
    public MaxNetworkResponseInfo(MaxMediatedNetworkInfo mediatedNetwork, boolean bidding, long latencyMillis, AdLoadState adLoadState, MaxError error) {
        this.mediatedNetwork = mediatedNetwork;
        this.bidding = bidding;
        this.latencyMillis = latencyMillis;
        this.adLoadState = adLoadState;
        this.error = error;
    }

    public MaxMediatedNetworkInfo getMediatedNetwork() {
        return mediatedNetwork;
    }

    public boolean isBidding() {
        return bidding;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    public AdLoadState getAdLoadState() {
        return adLoadState;
    }

    public MaxError getError() {
        return error;
    }
}
