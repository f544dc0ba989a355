// Stand-in for the Google Mobile Ads SDK's AdapterResponseInfo (the SDK cannot be had here): one
// ad source's part in an ad response.
package com.google.android.gms.ads;

/**
 * Unlike the SDK's class, which the SDK builds for itself, this stub has a public constructor, and
 * each getter returns the value it was given.
 */
public final class AdapterResponseInfo {
    private final String adSourceName;
    private final String adSourceId;
    private final String adSourceInstanceName;
    private final String adSourceInstanceId;
    private final String adapterClassName;
    private final long latencyMillis;
    private final AdError adError;

    public AdapterResponseInfo(String adSourceName, String adSourceId, String adSourceInstanceName,
            String adSourceInstanceId, String adapterClassName, long latencyMillis, AdError adError) {
        this.adSourceName = adSourceName;
        this.adSourceId = adSourceId;
        this.adSourceInstanceName = adSourceInstanceName;
        this.adSourceInstanceId = adSourceInstanceId;
        this.adapterClassName = adapterClassName;
        this.latencyMillis = latencyMillis;
        this.adError = adError;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public String getAdSourceInstanceName() {
        return adSourceInstanceName;
    }

    public String getAdSourceInstanceId() {
        return adSourceInstanceId;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    public AdError getAdError() {
        return adError;
    }
}
