/*
 * Stand-in for the Appnext SDK (com.appnext), an ad service: loads answer on the main thread,
 * loaded when the placement id is not empty, failed otherwise.
 */
package com.appnext.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;

/**
 * Showing a loaded interstitial reports it closed and uses it up.
 */
public class Interstitial {
    final Handler _handler = new Handler(Looper.getMainLooper());
    final String _placementId;
    final InterstitialConfig _config;
    boolean _loaded = false;
    OnAdLoaded _onAdLoaded;
    OnAdClicked _onAdClicked;
    OnAdClosed _onAdClosed;
    OnAdError _onAdError;

    public Interstitial(Context context, String placementId, InterstitialConfig config) {
        _placementId = placementId;
        _config = config;
    }

    public String getCreativeType() {
        return _config._creativeType;
    }

    public void setOnAdLoadedCallback(OnAdLoaded callback) {
        _onAdLoaded = callback;
    }

    public void setOnAdClickedCallback(OnAdClicked callback) {
        _onAdClicked = callback;
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
        _onAdClosed = callback;
    }

    public void setOnAdErrorCallback(OnAdError callback) {
        _onAdError = callback;
    }

    public boolean isAdLoaded() {
        return _loaded;
    }

    /**
     * No ad is fetched here, unlike the Appnext SDK, which loads one over the network.
     */
    public void loadAd() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _loaded = _placementId != null && !_placementId.isEmpty();
                if (_loaded && _onAdLoaded != null)
                    _onAdLoaded.adLoaded(_placementId);
                else if (!_loaded && _onAdError != null)
                    _onAdError.adError("No placement id");
            }
        });
    }

    /**
     * Nothing is displayed in this stub, unlike the Appnext SDK, which shows a full-screen ad.
     */
    public void showAd() {
        if (!_loaded)
            return;
        _loaded = false;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_onAdClosed != null)
                    _onAdClosed.onAdClosed();
            }
        });
    }
}
