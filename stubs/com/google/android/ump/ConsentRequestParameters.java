// Stand-in for Google UMP's ConsentRequestParameters (the User Messaging Platform is not served here).
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
