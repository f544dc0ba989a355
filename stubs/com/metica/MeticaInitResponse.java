// Stand-in for the Metica start answer (the ad SDK cannot be had here).
package com.metica;

public class MeticaInitResponse {
    private final String userId;
    private final MeticaSmartFloors smartFloors;

    MeticaInitResponse(String userId, MeticaSmartFloors smartFloors) {
        this.userId = userId;
        this.smartFloors = smartFloors;
    }

    public String getUserId() {
        return userId;
    }

    public MeticaSmartFloors getSmartFloors() {
        return smartFloors;
    }
}
