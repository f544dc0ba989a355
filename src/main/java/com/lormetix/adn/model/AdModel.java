package com.lormetix.adn.model;

import java.util.Map;

/** One ad: its video's duration in milliseconds and its integer settings by key. */
public class AdModel {
    private final int videoDuration;
    private final Map<String, Integer> settings;

    public AdModel(int videoDuration, Map<String, Integer> settings) {
        this.videoDuration = videoDuration;
        this.settings = settings;
    }

    public int getVideoDuration() {
        return this.videoDuration;
    }

    public Integer getSetting(String key) {
        return this.settings.get(key);
    }
}
