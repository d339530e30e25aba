/*
 * Wraps the StartApp SDK as an IAdNetwork that supports only interstitials, loaded in offer-wall
 * mode. init turns off the SDK's automatic ads and starts it with the app id. initInterstitial
 * creates the StartAppAd, which every other ad method then uses, so it must run first.
 * setAdListener stores a listener that the load and display callbacks read when they fire. Each
 * hidden ad triggers cacheAd, so a new one is fetched for the next show. The state methods pass
 * the Activity's saved Bundle to the SDK.
 */
package com.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.startapp.android.publish.common.model.AdPreferences;

import java.lang.reflect.Field;
import java.util.HashMap;

public class StartAppNetwork implements IAdNetwork {
    public static final boolean _isAutoCache    = false;
    /**
     * Returned by getName; it is one of the values listed for AdNetworkConfig.name.
     */
    public static final String name            = "STARTAPP";
    final String _logTag = StartAppNetwork.class.getSimpleName();
    private Context _activity;
    /**
     * Stays null until initInterstitial; readiness, show, cacheAd and the state methods throw
     * NullPointerException before that.
     */
    private StartAppAd _startAppAd      = null;
    private String _appId;
    /**
     * Read when SDK callbacks fire; while null, events are dropped.
     */
    IADResult _listener = null;

    public StartAppNetwork(Context context, String appId) {

        _activity = context;
        _appId = appId;
    }

    @Override
    public boolean init() {
        // Turns off the SDK's own automatic interstitial and splash ads, so ads appear only
        // through showInterstitial.
        StartAppAd.disableAutoInterstitial();
        StartAppAd.disableSplash();
        StartAppSDK.init(_activity, _appId, false);

        return true;
    }

    @Override
    public boolean isInterstitialReady() {
        // The "AAA" log lines below only trace the result and have no effect on it.
        boolean isReady = _startAppAd.isReady();
        if (isReady)
            Log.i("AAA", "HAY AD PREPARADO!!!!!!!");
        else
            Log.i("AAA", "NOOOOOOOO HAY AD!!!!");

        return isReady;
    }

    @Override
    public void setAdListener(IADResult listener) {
        _listener = listener;
    }

    @Override
    public void initInterstitial(HashMap<String, String> extras) {
        // extras are ignored, and any earlier StartAppAd is replaced.
        _startAppAd = new StartAppAd(_activity);
    }

    @Override
    public void initBanner(IADResult listener) {
        throw new AssertionError(_logTag + " doesn't support banners.");
    }
    @Override
    public void showBanner(ViewGroup container) {
        throw new AssertionError(_logTag + " doesn't support banners.");
    }

    @Override
    public void showInterstitial() {

        // There is no readiness check, and adNotDisplayed is only logged, so a failed show sends
        // nothing to the listener.
        _startAppAd.showAd(new AdDisplayListener() {
            @Override
            public void adHidden(Ad ad) {
                if (_listener != null)
                    _listener.onAdClosed();
                // A shown ad is used up, so the next one is loaded for the next show.
                cacheAd();
            }

            @Override
            public void adDisplayed(Ad ad) {
                if (_listener != null)
                    _listener.onAdOpened();
            }

            @Override
            public void adClicked(Ad ad) {
                if (_listener != null)
                    _listener.onAdClicked();
            }

            @Override
            public void adNotDisplayed(Ad ad) {
                Log.i(_logTag, "Ad not displayed...");
            }
        });
    }

    /**
     * Reads a field declared directly on the instance's own class, even a private one; inherited
     * fields are not found, and a missing name throws NoSuchFieldException.
     */
    public static Object getInstanceField(Object instance, String fieldName) throws Throwable {
        Field field = instance.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(instance);
    }

    public void cacheAd()
    {
        AdPreferences prefs = new AdPreferences();
        // Force the 2D offer wall through the non-public preference field
        try {
            Field field = prefs.getClass().getDeclaredField("forceOfferWall2D");
            field.setAccessible(true);
            field.set(prefs, true);
        } catch (Throwable e){}

        // If the reflective write above fails, the error is swallowed and the load still runs with
        // default preferences.
        _startAppAd.loadAd(StartAppAd.AdMode.OFFERWALL, prefs, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                if (_listener != null)
                    _listener.onAdLoaded();
            }
            @Override
            public void onFailedToReceiveAd(Ad ad) {
                if (_listener != null)
                    _listener.onAdError(ad.getErrorMessage());
            }
        });
    }

    // Call when parent Activity.onSaveInstanceState is called
    public void onSaveInstanceState(Bundle outState) {
        // Needs initInterstitial to have run, because it uses _startAppAd.
        _startAppAd.onSaveInstanceState(outState);
    }
    // Call when parent Activity.onRestoreInstanceState is called
    public void onRestoreInstanceState(Bundle savedState) {
        _startAppAd.onRestoreInstanceState(savedState);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isAutoCache() {
        return _isAutoCache;
    }
}
