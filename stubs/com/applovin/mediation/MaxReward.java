// Stand-in for an AppLovin MAX reward (the ad SDK cannot be had here).
package com.applovin.mediation;

public class MaxReward {
    public static final String DEFAULT_LABEL = "";
    public static final int DEFAULT_AMOUNT = 0;

    private final String label;
    private final int amount;

    public MaxReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }
}
