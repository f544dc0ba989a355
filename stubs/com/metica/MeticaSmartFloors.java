// Stand-in for the Metica smart-floors assignment of a user (the ad SDK cannot be had here).
package com.metica;

public class MeticaSmartFloors {
    private final MeticaUserGroup userGroup;
    private final boolean forcedHoldout;

    MeticaSmartFloors(MeticaUserGroup userGroup, boolean forcedHoldout) {
        this.userGroup = userGroup;
        this.forcedHoldout = forcedHoldout;
    }

    public MeticaUserGroup getUserGroup() {
        return userGroup;
    }

    public boolean isForcedHoldout() {
        return forcedHoldout;
    }
}
