/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service: loads answer
 * on the main thread, loaded when the ad unit id is not empty, failed otherwise.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
