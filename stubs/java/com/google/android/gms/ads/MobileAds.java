/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service: loads answer
 * on the main thread, loaded when the ad unit id is not empty, failed otherwise.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "Initialized for " + appId);
    }
}
