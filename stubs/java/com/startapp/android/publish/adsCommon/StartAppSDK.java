/*
 * Stand-in for the StartApp SDK (com.startapp.android.publish), an ad service: loads answer on the
 * main thread, loaded when StartAppSDK.init was given a non-empty app id, failed otherwise.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
    static String _appId = null;

    public static void init(Context context, String appId, boolean returnAds) {
        _appId = appId;
    }
}
