// Stand-in for Google UMP's ConsentForm (the User Messaging Platform is not served here): only its dismissal listener.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
