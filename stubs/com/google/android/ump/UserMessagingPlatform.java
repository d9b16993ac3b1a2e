// Stand-in for Google UMP's UserMessagingPlatform (the User Messaging Platform is not served here): consent is
// never required, so no form is shown and the dismissal is reported at once without an error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        // Fresh state each call, unlike the SDK.
        return new ConsentInformation();
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
