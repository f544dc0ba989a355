// Stand-in for the AppLovin MAX waterfall report of one load (the ad SDK cannot be had here).
package com.applovin.mediation;

import java.util.List;

public class MaxAdWaterfallInfo {
    private final String name;
    private final long latencyMillis;
    private final List<MaxNetworkResponseInfo> networkResponses;

    public MaxAdWaterfallInfo(String name, long latencyMillis, List<MaxNetworkResponseInfo> networkResponses) {
        this.name = name;
        this.latencyMillis = latencyMillis;
        this.networkResponses = networkResponses;
    }

    public String getName() {
        return name;
    }

    /** No A/B test runs in the stand-in. */
    public String getTestName() {
        return null;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    public List<MaxNetworkResponseInfo> getNetworkResponses() {
        return networkResponses;
    }
}
