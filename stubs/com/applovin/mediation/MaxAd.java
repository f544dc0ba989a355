// Stand-in for an ad the AppLovin MAX SDK loaded (the ad SDK cannot be had here): the same object
// is handed to every callback of that ad.
package com.applovin.mediation;

public class MaxAd {
    private final MaxAdFormat format;
    private final String adUnitId;
    private final String networkName;
    private final long requestLatencyMillis;
    private final MaxAdWaterfallInfo waterfall;
    private volatile String placement;

    public MaxAd(MaxAdFormat format, String adUnitId, String networkName, long requestLatencyMillis, MaxAdWaterfallInfo waterfall) {
        this.format = format;
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.requestLatencyMillis = requestLatencyMillis;
        this.waterfall = waterfall;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return networkName;
    }

    /** The stand-in's networks name no placement of their own. */
    public String getNetworkPlacement() {
        return null;
    }

    public String getPlacement() {
        return placement;
    }

    /** Stand-in only: the placement the ad is shown for. */
    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getCreativeId() {
        return null;
    }

    /** The stand-in's ads earn nothing. */
    public double getRevenue() {
        return 0.0;
    }

    public String getRevenuePrecision() {
        return "exact";
    }

    public long getRequestLatencyMillis() {
        return requestLatencyMillis;
    }

    public String getDspName() {
        return null;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }
}
