// Stand-in for the description of a network AppLovin MAX mediates (the ad SDK cannot be had here).
package com.applovin.mediation;

public class MaxMediatedNetworkInfo {
    private final String name;
    private final String adapterClassName;
    private final String version;

    public MaxMediatedNetworkInfo(String name, String adapterClassName, String version) {
        this.name = name;
        this.adapterClassName = adapterClassName;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public String getAdapterVersion() {
        return version;
    }

    public String getSdkVersion() {
        return version;
    }
}
