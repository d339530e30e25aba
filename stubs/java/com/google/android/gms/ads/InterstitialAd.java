/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service: loads answer
 * on the main thread, loaded when the ad unit id is not empty, failed otherwise.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Showing a loaded interstitial reports it opened, then closed, and uses it up.
 */
public class InterstitialAd {
    final Handler _handler = new Handler(Looper.getMainLooper());
    String _adUnitId;
    AdListener _listener;
    boolean _loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return _adUnitId;
    }

    public void setAdListener(AdListener listener) {
        _listener = listener;
    }

    public boolean isLoaded() {
        return _loaded;
    }

    public void loadAd(AdRequest request) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _loaded = _adUnitId != null && !_adUnitId.isEmpty();
                if (_listener == null)
                    return;
                if (_loaded)
                    _listener.onAdLoaded();
                else
                    _listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    public void show() {
        if (!_loaded)
            return;
        _loaded = false;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener == null)
                    return;
                _listener.onAdOpened();
                _listener.onAdClosed();
            }
        });
    }
}
