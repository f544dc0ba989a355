// Stand-in for the AppsFlyer SDK's consent record (attribution service, not available here);
// a null answer means not given.
package com.appsflyer.share;

/**
 * Four consent answers, each possibly null; toString lists them for the log line setConsentData
 * writes.
 */
public class AppsFlyerConsent {
    public final Boolean isUserSubjectToGDPR;
    public final Boolean hasConsentForDataUsage;
    public final Boolean hasConsentForAdsPersonalization;
    public final Boolean hasConsentForAdStorage;

    public AppsFlyerConsent(Boolean isUserSubjectToGDPR, Boolean hasConsentForDataUsage,
            Boolean hasConsentForAdsPersonalization, Boolean hasConsentForAdStorage) {
        this.isUserSubjectToGDPR = isUserSubjectToGDPR;
        this.hasConsentForDataUsage = hasConsentForDataUsage;
        this.hasConsentForAdsPersonalization = hasConsentForAdsPersonalization;
        this.hasConsentForAdStorage = hasConsentForAdStorage;
    }

    @Override
    public String toString() {
        return "gdpr=" + isUserSubjectToGDPR + " data_usage=" + hasConsentForDataUsage
                + " ads_personalization=" + hasConsentForAdsPersonalization + " ad_storage=" + hasConsentForAdStorage;
    }
}
