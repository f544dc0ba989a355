// Stand-in for the Metica SDK's build facts (the ad SDK cannot be had here): its version.
package com.metica;

public final class BuildConfig {
    public static final String SDK_VERSION_NAME = "1.0.0-stand-in";

    private BuildConfig() {
    }
}
