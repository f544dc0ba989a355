// Stand-in for Remote Config's server failure (Firebase cannot be had here): the HTTP status.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigServerException extends Exception {
    private final int httpStatusCode;

    public FirebaseRemoteConfigServerException(int httpStatusCode, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
