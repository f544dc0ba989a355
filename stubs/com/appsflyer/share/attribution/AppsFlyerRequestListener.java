// Stand-in for the AppsFlyer SDK's launch-request listener (attribution service, not available here).
package com.appsflyer.share.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String message);
}
