/*
 * Stand-in for the StartApp SDK (com.startapp.android.publish), an ad service: loads answer on the
 * main thread, loaded when StartAppSDK.init was given a non-empty app id, failed otherwise.
 */
package com.startapp.android.publish.adsCommon.adListeners;

import com.startapp.android.publish.adsCommon.Ad;

public interface AdEventListener {
    void onReceiveAd(Ad ad);
    void onFailedToReceiveAd(Ad ad);
}
