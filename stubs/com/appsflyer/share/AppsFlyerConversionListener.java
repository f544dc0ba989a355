// Stand-in for the AppsFlyer SDK's conversion listener (attribution service, not available here).
package com.appsflyer.share;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> data);

    void onConversionDataFail(String errorMessage);
}
