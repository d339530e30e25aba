/*
 * Callbacks a network uses to report ad load, error, open, click and close events.
 */
package com.ads;

public interface IADResult {

    void onAdLoaded();
    void onAdError(String errorMsg);
    void onAdOpened();
    void onAdClicked();
    void onAdClosed();

}
