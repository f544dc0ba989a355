// Stand-in for the User Messaging Platform SDK (com.google.android.ump, not available here): the
// consent state kept per app in its private preferences. The debug geography of an update stands
// in for the device's location (no geography: outside any regulated region); EEA and regulated US
// states need consent, with a form and privacy options. A shown form records the user's answer and
// writes the IAB keys it knows into the app's default preferences, as a consent platform does.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

final class ConsentStore implements ConsentInformation {
    /** The IAB CMP id registered for Google's consent platform. */
    static final int CMP_SDK_ID = 300;

    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_REGION = "region";
    private static final String REGION_EEA = "eea";
    private static final String REGION_US_STATE = "us_state";
    private static final String REGION_OTHER = "other";
    private static final String IAB_GDPR_APPLIES = "IABTCF_gdprApplies";
    private static final String IAB_CMP_SDK_ID = "IABTCF_CmpSdkID";

    private final Context context;
    private final SharedPreferences prefs;

    ConsentStore(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("com.google.android.ump", Context.MODE_PRIVATE);
    }

    /** Answers on the main thread, as the SDK does. */
    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    @Override
    public void requestConsentInfoUpdate(
            Activity activity,
            ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure) {
        ConnectivityManager network =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null || network.getActiveNetwork() == null) {
            post(() -> onFailure.onConsentInfoUpdateFailure(
                    new FormError(FormError.ErrorCode.INTERNET_ERROR, "no network connection")));
            return;
        }
        int geography = params.debugSettings == null
                ? ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
                : params.debugSettings.debugGeography;
        String region = geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA ? REGION_EEA
                : geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE
                ? REGION_US_STATE : REGION_OTHER;
        post(() -> {
            int status = REGION_OTHER.equals(region) ? ConsentStatus.NOT_REQUIRED
                    : getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED
                    : ConsentStatus.REQUIRED;
            prefs.edit().putString(KEY_REGION, region).putInt(KEY_STATUS, status).apply();
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    @Override
    public int getConsentStatus() {
        return prefs.getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
    }

    private boolean regulated() {
        String region = prefs.getString(KEY_REGION, null);
        return REGION_EEA.equals(region) || REGION_US_STATE.equals(region);
    }

    @Override
    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (!prefs.contains(KEY_REGION)) return PrivacyOptionsRequirementStatus.UNKNOWN;
        return regulated() ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    @Override
    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    @Override
    public boolean isConsentFormAvailable() {
        return regulated();
    }

    /** A shown form: the user's answer is recorded, then the form is dismissed. */
    void show(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        boolean gdpr = REGION_EEA.equals(prefs.getString(KEY_REGION, null));
        prefs.edit().putInt(KEY_STATUS, ConsentStatus.OBTAINED).apply();
        defaultPrefs().edit()
                .putInt(IAB_GDPR_APPLIES, gdpr ? 1 : 0)
                .putInt(IAB_CMP_SDK_ID, CMP_SDK_ID)
                .apply();
        post(() -> listener.onConsentFormDismissed(null));
    }

    @Override
    public void reset() {
        prefs.edit().clear().apply();
        defaultPrefs().edit().remove(IAB_GDPR_APPLIES).remove(IAB_CMP_SDK_ID).apply();
    }

    private SharedPreferences defaultPrefs() {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
