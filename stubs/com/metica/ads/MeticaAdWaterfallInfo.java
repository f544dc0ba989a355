// Stand-in for the Metica waterfall report (the ad SDK cannot be had here): the MAX one behind it.
package com.metica.ads;

import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a MAX waterfall report and reads each field through from it. getNetworkResponses builds a
 * fresh list of NetworkResponse wrappers on every call, and a response without an error gives a
 * null code and message.
 */
public class MeticaAdWaterfallInfo {
    private final MaxAdWaterfallInfo info;

    MeticaAdWaterfallInfo(MaxAdWaterfallInfo info) {
        this.info = info;
    }

    public String getName() {
        return info.getName();
    }

    public String getTestName() {
        return info.getTestName();
    }

    public long getLatencyMillis() {
        return info.getLatencyMillis();
    }

    public List<NetworkResponse> getNetworkResponses() {
        List<NetworkResponse> out = new ArrayList<>();
        for (MaxNetworkResponseInfo r : info.getNetworkResponses()) out.add(new NetworkResponse(r));
        return out;
    }

    public static class NetworkResponse {
        private final MaxNetworkResponseInfo r;

        NetworkResponse(MaxNetworkResponseInfo r) {
            this.r = r;
        }

        public String getNetworkName() {
            return r.getMediatedNetwork().getName();
        }

        public String getAdapterClassName() {
            return r.getMediatedNetwork().getAdapterClassName();
        }

        public String getAdapterVersion() {
            return r.getMediatedNetwork().getAdapterVersion();
        }

        public String getSdkVersion() {
            return r.getMediatedNetwork().getSdkVersion();
        }

        public boolean isBidding() {
            return r.isBidding();
        }

        public long getLatencyMillis() {
            return r.getLatencyMillis();
        }

        public String getAdLoadState() {
            return r.getAdLoadState().name();
        }

        public Integer getErrorCode() {
            return r.getError() == null ? null : r.getError().getCode();
        }

        public String getErrorMessage() {
            return r.getError() == null ? null : r.getError().getMessage();
        }
    }
}
