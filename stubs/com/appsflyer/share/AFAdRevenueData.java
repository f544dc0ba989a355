// Stand-in for the AppsFlyer SDK's ad revenue record (attribution service, not available here).
package com.appsflyer.share;

/**
 * An ad revenue record whose toString reads "network via mediation: revenue currency" for logs.
 */
public class AFAdRevenueData {
    public final String monetizationNetwork;
    public final MediationNetwork mediationNetwork;
    public final String currency;
    public final double revenue;

    public AFAdRevenueData(String monetizationNetwork, MediationNetwork mediationNetwork, String currency, double revenue) {
        this.monetizationNetwork = monetizationNetwork;
        this.mediationNetwork = mediationNetwork;
        this.currency = currency;
        this.revenue = revenue;
    }

    @Override
    public String toString() {
        return monetizationNetwork + " via " + mediationNetwork + ": " + revenue + " " + currency;
    }
}
