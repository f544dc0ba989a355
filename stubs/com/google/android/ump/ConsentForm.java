// Stand-in for the User Messaging Platform SDK (com.google.android.ump, not available here): a
// loaded consent form, shown once.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    /** Called once the form is closed; a null error means the user answered. */
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    void show(Activity activity, OnConsentFormDismissedListener listener);
}
