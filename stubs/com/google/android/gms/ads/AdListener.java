// Stand-in for Google Mobile Ads' AdListener (the library is not served).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdOpened() {}
    public void onAdImpression() {}
    public void onAdClosed() {}
    public void onAdClicked() {}
}
