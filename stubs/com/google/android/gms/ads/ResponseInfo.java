// Stand-in for the Google Mobile Ads SDK's ResponseInfo (the SDK cannot be had here): which ad
// sources were asked for an ad and which one served it.
package com.google.android.gms.ads;

import java.util.List;

public final class ResponseInfo {
    private final String responseId;
    private final AdapterResponseInfo loadedAdapterResponseInfo;
    private final List<AdapterResponseInfo> adapterResponses;

    public ResponseInfo(String responseId, AdapterResponseInfo loadedAdapterResponseInfo,
            List<AdapterResponseInfo> adapterResponses) {
        this.responseId = responseId;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
        this.adapterResponses = adapterResponses;
    }

    public String getResponseId() {
        return responseId;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return adapterResponses;
    }
}
