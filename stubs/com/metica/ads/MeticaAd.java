// Stand-in for an ad Metica served (the ad SDK cannot be had here): the MAX ad behind it.
package com.metica.ads;

import com.applovin.mediation.MaxAd;

public class MeticaAd {
    private final MaxAd ad;

    MeticaAd(MaxAd ad) {
        this.ad = ad;
    }

    public String getAdUnitId() {
        return ad.getAdUnitId();
    }

    public String getAdFormat() {
        return ad.getFormat().getLabel();
    }

    public String getNetworkName() {
        return ad.getNetworkName();
    }

    public String getNetworkPlacement() {
        return ad.getNetworkPlacement();
    }

    public String getPlacementTag() {
        return ad.getPlacement();
    }

    public String getCreativeId() {
        return ad.getCreativeId();
    }

    public Double getRevenue() {
        return ad.getRevenue();
    }

    public String getRevenuePrecision() {
        return ad.getRevenuePrecision();
    }

    public Long getLatency() {
        return ad.getRequestLatencyMillis();
    }

    /** The stand-in sets no bid floor. */
    public Double getOverrideBidFloor() {
        return null;
    }

    public MeticaAdWaterfallInfo getWaterfallInfo() {
        return ad.getWaterfall() == null ? null : new MeticaAdWaterfallInfo(ad.getWaterfall());
    }
}
