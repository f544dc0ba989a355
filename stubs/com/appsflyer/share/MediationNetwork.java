// Stand-in for the AppsFlyer SDK's mediation network names (attribution service, not available here).
package com.appsflyer.share;

public enum MediationNetwork {
    GOOGLE_ADMOB, IRONSOURCE, APPLOVIN_MAX, FYBER, APPODEAL, ADMOST, TOPON, TRADPLUS, YANDEX, CHARTBOOST,
    UNITY, TOPON_PTE, CUSTOM_MEDIATION, DIRECT_MONETIZATION_NETWORK, GOOGLE_AD_MANAGER, CLOUD_X
}
