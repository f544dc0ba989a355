// Stand-in for the Metica start configuration (the ad SDK cannot be had here).
package com.metica;

public class MeticaInitConfig {
    private final String userId;

    public MeticaInitConfig(String apiKey, String appId, String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
