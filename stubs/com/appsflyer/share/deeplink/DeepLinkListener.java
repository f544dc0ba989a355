// Stand-in for the AppsFlyer SDK's deep link listener (attribution service, not available here).
package com.appsflyer.share.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
