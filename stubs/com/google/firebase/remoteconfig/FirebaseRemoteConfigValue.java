// Stand-in for Remote Config's value (Firebase cannot be had here): a value and where it came from.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();

    int getSource();
}
