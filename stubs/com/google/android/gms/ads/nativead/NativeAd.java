// Stand-in for Google Mobile Ads' NativeAd (the ads SDK is not served here): a blank ad.
package com.google.android.gms.ads.nativead;

public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
