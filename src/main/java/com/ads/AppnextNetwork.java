/*
 * Wraps the Appnext SDK as an IAdNetwork that supports only interstitials. The constructor starts
 * the SDK, so init always returns true. initInterstitial builds the Interstitial and attaches
 * wrapper callbacks. Those callbacks forward events to whatever listener setAdListener has stored,
 * and reload after each close. cacheAd, and any method that registers callbacks, needs
 * initInterstitial to have run first.
 */
package com.ads;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.ads.interstitial.InterstitialConfig;
import com.appnext.base.Appnext;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;

import java.util.HashMap;

public class AppnextNetwork implements IAdNetwork {

    public static final boolean _isAutoCache    = false;
    /**
     * Returned by getName; it is one of the values listed for AdNetworkConfig.name.
     */
    public static final String name            = "APN";
    final String _logTag = AppnextNetwork.class.getSimpleName();
    private Context _activity;
    String _placementId;
    Interstitial _interstitial;
    /**
     * Read each time an event fires; while null, events are only logged.
     */
    IADResult _listener = null;
    final String _staticAd = "STATIC";
    final String _dynamicAd ="MANAGED";
    /**
     * Extras key whose value selects the creative type, compared against _staticAd.
     */
    final String _adTypeKey = "anat";

    /**
     * The SDK is initialised here, so init() has nothing left to do. placementId is given to every
     * Interstitial.
     */
    public AppnextNetwork(Context context, String placementId) {

        Appnext.init(context);
        _activity = context;
        _placementId = placementId;
    }

    public boolean init() {
        return true;
    }

    public void initInterstitial(HashMap<String, String> extras) {
        InterstitialConfig config = new InterstitialConfig();
        // extras must not be null. With {"anat":"STATIC"} or with no key the type is static;
        // "MANAGED" or any other value, such as "x", gives managed.
        if (extras.containsKey(_adTypeKey))
        {
            // A key mapped to a null value throws NullPointerException here.
            if (extras.get(_adTypeKey).equals(_staticAd))
                config.setCreativeType("static");
            else
                config.setCreativeType("managed");
        }
        else
            config.setCreativeType("static");

        // Each call creates a fresh Interstitial, so callbacks on the old one no longer matter and
        // are attached again below.
        _interstitial = new Interstitial(_activity, _placementId, config);
        // These callbacks read _listener when each event fires, so setAdListener works
        // whether it is called before or after this.
        _setWrapperAdListener();
    }

    @Override
    public void showInterstitial() {
        if (isInterstitialReady()) {
                _interstitial.showAd();
        }
    }

    @Override
    public void initBanner(IADResult listener) {
        // Banners are unsupported; calling either banner method throws AssertionError.
        throw new AssertionError();
    }

    @Override
    public void showBanner(ViewGroup container) {
        throw new AssertionError();
    }

    @Override
    public boolean isInterstitialReady() {
        // The null check makes this return false instead of throwing before initInterstitial.
        return _interstitial != null ? _interstitial.isAdLoaded() : false;
    }

    @Override
    public void setAdListener(final IADResult adListener) {
        // Only stores the listener; the callbacks registered in _setWrapperAdListener pick it up.
        _listener = adListener;
    }

    void _setWrapperAdListener()
    {
        // The String argument is ignored, and only the event itself is forwarded.
        _interstitial.setOnAdLoadedCallback(new OnAdLoaded() {
            @Override
            public void adLoaded(String s) {
                Log.i(_logTag, "Appnext ad loaded (meaning clicking here)");
                if (_listener != null)
                    _listener.onAdLoaded();
            }
        });

        _interstitial.setOnAdClickedCallback(new OnAdClicked() {
            @Override
            public void adClicked() {
                Log.i(_logTag, "Appnext ad clicked (meaning clicking here)");
                if (_listener != null)
                    _listener.onAdClicked();
            }
        });


        _interstitial.setOnAdClosedCallback(new OnAdClosed() {
            @Override
            public void onAdClosed() {
                Log.i(_logTag, "Appnext ad closed (meaning clicking here)");
                if (_listener != null)
                    _listener.onAdClosed();
                // A shown ad is used up, so the next one is loaded for the next show.
                cacheAd();
            }
        });

        _interstitial.setOnAdErrorCallback(new OnAdError() {
            @Override
            public void adError(String s) {
                Log.i(_logTag, "Error loading ad...");
                if (_listener != null)
                    _listener.onAdError(s);
            }
        });
    }

    @Override
    public void cacheAd()
    {
        Log.i(_logTag, "Caching appnext ad...");
        // Throws NullPointerException if initInterstitial has not run.
        _interstitial.loadAd();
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
