package com.lormetix.adn.config;

import com.lormetix.adn.model.AdModel;

/** Reads an ad's settings. */
public final class ConfigReader {
    private ConfigReader() {
    }

    /** The ad's integer setting under key, or defaultValue when the ad has none. */
    public static int getInt(String key, int defaultValue, AdModel model) {
        Integer value = model.getSetting(key);
        return value != null ? value : defaultValue;
    }
}
