// Stand-in for the Amazon APS description of the mediation a bid is for (the ad SDK cannot be had
// here): the stand-in bids the same for every mediation.
package com.amazon.aps.ads;

import com.amazon.aps.ads.model.ApsAdNetwork;

public class ApsAdNetworkInfo {
    public ApsAdNetworkInfo(ApsAdNetwork network) {
    }
}
