/*
 * Shared contract for each ad network: SDK init, interstitial setup, loading and showing, banners,
 * listener and name.
 */
package com.ads;

import android.view.ViewGroup;

import java.util.HashMap;

public interface IAdNetwork {

    boolean init();

    void initInterstitial(HashMap<String, String> extras);
    void showInterstitial();

    void initBanner(IADResult listener);
    void showBanner(ViewGroup container);

    boolean isInterstitialReady();
    void setAdListener(IADResult listener);
    void cacheAd();

    String getName();
    boolean isAutoCache();
}
