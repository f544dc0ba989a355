// Stand-in for the AppLovin MAX banner view configuration (the ad SDK cannot be had here): the
// stand-in's banner views take the size of their container, so it carries nothing.
package com.applovin.mediation;

public class MaxAdViewConfiguration {
    public enum AdaptiveType { NONE, ANCHORED, INLINE }

    private MaxAdViewConfiguration() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setAdaptiveType(AdaptiveType type) {
            return this;
        }

        public Builder setAdaptiveWidth(int widthDp) {
            return this;
        }

        public MaxAdViewConfiguration build() {
            return new MaxAdViewConfiguration();
        }
    }
}
