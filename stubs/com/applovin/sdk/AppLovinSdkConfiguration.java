// Stand-in for the configuration the AppLovin SDK reports once started (the ad SDK cannot be had here).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    private final String countryCode;
    private final boolean testModeEnabled;
    private final ConsentFlowUserGeography geography;

    AppLovinSdkConfiguration(String countryCode, boolean testModeEnabled, ConsentFlowUserGeography geography) {
        this.countryCode = countryCode;
        this.testModeEnabled = testModeEnabled;
        this.geography = geography;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isTestModeEnabled() {
        return testModeEnabled;
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        return geography;
    }
}
