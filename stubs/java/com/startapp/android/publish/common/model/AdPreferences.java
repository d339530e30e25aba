/*
 * Stand-in for the StartApp SDK (com.startapp.android.publish), an ad service: loads answer on the
 * main thread, loaded when StartAppSDK.init was given a non-empty app id, failed otherwise.
 */
package com.startapp.android.publish.common.model;

public class AdPreferences {
    private boolean forceOfferWall2D = false;
}
