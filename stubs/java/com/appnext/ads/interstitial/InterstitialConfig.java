/*
 * Stand-in for the Appnext SDK (com.appnext), an ad service: loads answer on the main thread,
 * loaded when the placement id is not empty, failed otherwise.
 */
package com.appnext.ads.interstitial;

public class InterstitialConfig {
    String _creativeType = "managed";

    public void setCreativeType(String creativeType) {
        _creativeType = creativeType;
    }
}
