// Stand-in for the User Messaging Platform SDK (com.google.android.ump, not available here): its
// entry points, over the per-app consent state in ConsentStore.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentStore(context);
    }

    public static void loadConsentForm(
            Context context,
            OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        ConsentStore store = new ConsentStore(context);
        if (store.isConsentFormAvailable()) {
            ConsentForm form = store::show;
            ConsentStore.post(() -> onSuccess.onConsentFormLoadSuccess(form));
        } else {
            ConsentStore.post(() -> onFailure.onConsentFormLoadFailure(
                    new FormError(FormError.ErrorCode.INVALID_OPERATION, "no consent form is available")));
        }
    }

    public static void loadAndShowConsentFormIfRequired(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentStore store = new ConsentStore(activity);
        if (store.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            // No form is displayed in this stub: consent is recorded as obtained at once and the
            // listener gets a null error, whereas the SDK shows the form and records the user's
            // actual choice.
            store.show(activity, listener);
        } else {
            ConsentStore.post(() -> listener.onConsentFormDismissed(null));
        }
    }

    public static void showPrivacyOptionsForm(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentStore store = new ConsentStore(activity);
        if (store.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            store.show(activity, listener);
        } else {
            ConsentStore.post(() -> listener.onConsentFormDismissed(new FormError(
                    FormError.ErrorCode.INVALID_OPERATION, "privacy options are not required")));
        }
    }
}
