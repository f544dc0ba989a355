// Stand-in for Remote Config's throttled-fetch failure (Firebase cannot be had here).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigFetchThrottledException extends Exception {
    private final long throttleEndTimeMillis;

    public FirebaseRemoteConfigFetchThrottledException(long throttleEndTimeMillis) {
        super("Fetch was throttled until " + throttleEndTimeMillis);
        this.throttleEndTimeMillis = throttleEndTimeMillis;
    }

    public long getThrottleEndTimeMillis() {
        return throttleEndTimeMillis;
    }
}
