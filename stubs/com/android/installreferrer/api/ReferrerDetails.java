// Stand-in for the Play Install Referrer library's details of one install: no referrer text, no
// click, the install time, and whether the app runs as an instant app.
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String referrer;
    private final long clickSeconds;
    private final long installBeginSeconds;
    private final boolean instant;

    ReferrerDetails(String referrer, long clickSeconds, long installBeginSeconds, boolean instant) {
        this.referrer = referrer;
        this.clickSeconds = clickSeconds;
        this.installBeginSeconds = installBeginSeconds;
        this.instant = instant;
    }

    public String getInstallReferrer() {
        return referrer;
    }

    public long getReferrerClickTimestampSeconds() {
        return clickSeconds;
    }

    public long getInstallBeginTimestampSeconds() {
        return installBeginSeconds;
    }

    public boolean getGooglePlayInstantParam() {
        return instant;
    }
}
