// Stand-in for the Metica mediation description (the ad SDK cannot be had here).
package com.metica.ads;

public class MeticaMediationInfo {
    public enum MeticaMediationType { MAX }

    private final String sdkKey;

    public MeticaMediationInfo(MeticaMediationType type, String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public String getSdkKey() {
        return sdkKey;
    }
}
