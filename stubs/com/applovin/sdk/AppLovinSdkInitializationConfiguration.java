// Stand-in for the AppLovin SDK's start configuration and its builder (the ad SDK cannot be had
// here): it carries the ad unit ids and test devices the stand-in SDK uses.
package com.applovin.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries only the ad unit ids and test device ids from its builder; unlike AppLovin's class, it
 * drops the SDK key, mediation provider and plugin version.
 */
public class AppLovinSdkInitializationConfiguration {
    private final List<String> adUnitIds;
    private final List<String> testDeviceAdvertisingIds;

    private AppLovinSdkInitializationConfiguration(Builder b) {
        adUnitIds = b.adUnitIds;
        testDeviceAdvertisingIds = b.testDeviceAdvertisingIds;
    }

    public static Builder builder(String sdkKey, Context context) {
        return new Builder();
    }

    List<String> getAdUnitIds() {
        return adUnitIds;
    }

    List<String> getTestDeviceAdvertisingIds() {
        return testDeviceAdvertisingIds;
    }

    public static class Builder {
        private List<String> adUnitIds = new ArrayList<>();
        private List<String> testDeviceAdvertisingIds = new ArrayList<>();

        public Builder setMediationProvider(String provider) {
            return this;
        }

        public Builder setPluginVersion(String version) {
            return this;
        }

        public Builder setAdUnitIds(List<String> ids) {
            adUnitIds = new ArrayList<>(ids);
            return this;
        }

        public Builder setTestDeviceAdvertisingIds(List<String> ids) {
            testDeviceAdvertisingIds = new ArrayList<>(ids);
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(this);
        }
    }
}
