package com.google.android.ump;

/**
 * Stand-in for the UMP consent SDK's ConsentForm (not served): only the dismissed listener the app
 * passes in; no form exists.
 */
public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
