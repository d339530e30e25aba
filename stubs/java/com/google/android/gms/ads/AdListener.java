/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service: loads answer
 * on the main thread, loaded when the ad unit id is not empty, failed otherwise.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
