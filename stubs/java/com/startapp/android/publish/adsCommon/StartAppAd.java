/*
 * Stand-in for the StartApp SDK (com.startapp.android.publish), an ad service: loads answer on the
 * main thread, loaded when StartAppSDK.init was given a non-empty app id, failed otherwise.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.startapp.android.publish.common.model.AdPreferences;

/**
 * Showing a loaded ad reports it displayed, then hidden, and uses it up; an ad that isn't loaded
 * is reported not displayed. Saved state keeps whether an ad is loaded.
 */
public class StartAppAd extends Ad {
    static final String kLoadedKey = "startapp_ad_loaded";
    final Handler _handler = new Handler(Looper.getMainLooper());
    boolean _loaded = false;

    public enum AdMode {
        OFFERWALL
    }

    public StartAppAd(Context context) {
    }

    public static void disableAutoInterstitial() {
    }

    public static void disableSplash() {
    }

    public boolean isReady() {
        return _loaded;
    }

    public void loadAd(AdMode mode, AdPreferences preferences, final AdEventListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _loaded = StartAppSDK._appId != null && !StartAppSDK._appId.isEmpty();
                _errorMessage = _loaded ? null : "No app id";
                if (_loaded)
                    listener.onReceiveAd(StartAppAd.this);
                else
                    listener.onFailedToReceiveAd(StartAppAd.this);
            }
        });
    }

    public boolean showAd(final AdDisplayListener listener) {
        final boolean shown = _loaded;
        _loaded = false;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (!shown) {
                    listener.adNotDisplayed(StartAppAd.this);
                    return;
                }
                listener.adDisplayed(StartAppAd.this);
                listener.adHidden(StartAppAd.this);
            }
        });
        return shown;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(kLoadedKey, _loaded);
    }

    public void onRestoreInstanceState(Bundle savedState) {
        _loaded = savedState.getBoolean(kLoadedKey, false);
    }
}
