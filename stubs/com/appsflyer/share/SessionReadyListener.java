// Stand-in for the AppsFlyer SDK's session-ready listener (attribution service, not available here).
package com.appsflyer.share;

public interface SessionReadyListener {
    void onSessionReady();
}
