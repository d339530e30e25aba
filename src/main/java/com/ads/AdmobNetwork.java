/*
 * Wraps the Google Mobile Ads SDK as an IAdNetwork with two independent paths, interstitials and
 * banners. The constructor only stores ids, and init starts the SDK with the app id.
 * initInterstitial must run before setAdListener, cacheAd, isInterstitialReady or
 * showInterstitial, because all of them use the InterstitialAd it creates. initBanner builds and
 * loads an AdView that showBanner later attaches to a container. For both ad kinds, a non-empty
 * test unit id is used instead of the real one.
 */
package com.ads;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;

/**
 * IAdNetwork over the Google Mobile Ads SDK, with both interstitials and banners. Interstitials
 * are not loaded on their own: cacheAd fetches the first one, and each shown one that closes
 * fetches the next.
 */
public class AdmobNetwork implements IAdNetwork{

    /**
     * Returned by getName; it is one of the values listed for AdNetworkConfig.name.
     */
    public static final String name            = "ADMOB";
    /**
     * isAutoCache reports false, so loads come only from cacheAd and the close handler below.
     */
    public static final boolean _isAutoCache    = false;
    final String _logTag = AdmobNetwork.class.getSimpleName();
    String _appId;
    String _interstitialId;
    String _bannerId = "";
    String _testBannerId = "";
    String _testInterstitialId = "";
    /**
     * Shared by SDK initialisation, the InterstitialAd and the AdView.
     */
    private Context _activity;
    /**
     * Stays null until initInterstitial; the interstitial methods throw NullPointerException
     * before that.
     */
    InterstitialAd _interstitialAd;
    /**
     * Stays null until initBanner; calling showBanner earlier throws NullPointerException.
     */
    AdView _adView = null;
    /**
     * Built once by cacheAd and reused for every interstitial load; banners build their own
     * request.
     */
    AdRequest _adRequest;

    public AdmobNetwork(Context context, String appId,
                        String bannerId, String interstitialId,
                        String testBannerId, String testInterstitialId) {

        _activity = context;
        _bannerId = bannerId;
        _interstitialId = interstitialId;
        _testBannerId = testBannerId;
        _testInterstitialId = testInterstitialId;
        _appId = appId;
    }

    @Override
    public boolean init() {
        MobileAds.initialize(_activity, _appId);

        return true;
    }

    public void initInterstitial(HashMap<String, String> extras)
    {
        _interstitialAd = new InterstitialAd(_activity);
        // A non-empty test id takes precedence over the real one
        if (_testInterstitialId != null && !_testInterstitialId.equals("")) {
            _interstitialAd.setAdUnitId(_testInterstitialId);
            return;
        }
        _interstitialAd.setAdUnitId(_interstitialId);
    }

    public void initBanner(final IADResult listener) {
        // Each call replaces the previous AdView, which keeps its old parent if it was attached.
        _adView = new AdView(_activity);
        // SMART_BANNER lets the SDK size the banner to the screen width.
        _adView.setAdSize(AdSize.SMART_BANNER);
        if (_testBannerId != null && !_testBannerId.equals("")) {
            _adView.setAdUnitId(_testBannerId);
        } else
            _adView.setAdUnitId(_bannerId);
        // Only load success and failure reach the listener, with the numeric error code turned
        // into text; open, click and close are not forwarded for banners.
        _adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (listener != null)
                    listener.onAdError(Integer.toString(errorCode));
            }

            @Override
            public void onAdLoaded() {
                if (listener != null)
                    listener.onAdLoaded();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        _adView.loadAd(adRequest);
    }

    public void showBanner(ViewGroup container)
    {
        // A view can have only one parent, so it is detached first; calling showBanner with
        // container A and then container B moves the banner from A to B.
        if (_adView.getParent() != null) {
            ((ViewGroup) _adView.getParent()).removeView(_adView);
        }
        container.addView(_adView);
    }

    @Override
    public void showInterstitial() {
        // When nothing is loaded this silently does nothing and does not start a load.
        if (isInterstitialReady()) {
            _interstitialAd.show();
        }
    }

    @Override
    public boolean isInterstitialReady() {

        boolean isReady = _interstitialAd.isLoaded();
        if (isReady)
            Log.i("AAA", "HAY AD PREPARADO!!!!!!!");
        else
            Log.i("AAA", "NOOOOOOOO HAY AD!!!!");

        return isReady;
    }

    @Override
    public void setAdListener(final IADResult adListener) {
        // Open, close, load and load-failure events are forwarded, while onAdLeftApplication is
        // only logged and clicks are never reported.
        AdListener admobListener = new AdListener() {
            @Override
            public void onAdClosed() {
                Log.i(_logTag, "Admob ad closed (meaning clicking here)");
                if (adListener != null)
                    adListener.onAdClosed();
                // A shown ad is used up, so the next one is loaded for the next show.
                cacheAd();
            }

            @Override
            public void onAdFailedToLoad(int error) {
                if (adListener != null)
                    adListener.onAdError("Error code: " + error);
            }

            @Override
            public void onAdLeftApplication() {
                Log.i(_logTag, "Admob ad left app.");
            }

            @Override
            public void onAdOpened() {
                Log.i(_logTag, "Admob ad was displayed");
                if (adListener != null)
                    adListener.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                Log.i(_logTag, "Admob ad was loaded");
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        };
        // Replaces any listener set earlier, so only the latest adListener is notified.
        _interstitialAd.setAdListener(admobListener);
    }

    public void cacheAd()
    {
        if (_adRequest == null)
            _adRequest = new AdRequest.Builder().build();
        Log.i(_logTag, "Caching admob ad...");
        // The SDK fetches asynchronously, and the result arrives through the listener set by
        // setAdListener.
        _interstitialAd.loadAd(_adRequest);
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
