/*
 * At application start, this builds an AdsConfig from the URL resource and asks it to load. If the
 * load succeeds, ads setup hops to the main thread. There one factory is registered for each of
 * the three ad networks, and the config then builds and chooses among them. Each factory reads its
 * ids from string resources and passes the new network through _started, so a network whose init
 * fails comes back as null. A load error is only logged, and the config is left without networks.
 */
package com.norritix.batcalibra;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ads.AdmobNetwork;
import com.ads.AdsConfig;
import com.ads.AppnextNetwork;
import com.ads.IAdNetwork;
import com.ads.IConfigurationReady;
import com.ads.IInitNetworkCallback;
import com.ads.StartAppNetwork;

/**
 * Fetches the ads config when the app starts and, once it is ready, builds the configured ad
 * networks and picks the banner and interstitial ones.
 */
public class BatteryCalibratorApplication extends Application {
    static final String _logTag = BatteryCalibratorApplication.class.getSimpleName();
    AdsConfig _adsConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before Connect, so getAdsConfig is non-null from the end of onCreate on, even
        // while the load is pending or after it failed.
        _adsConfig = new AdsConfig(getString(R.string.ads_config_url));
        _adsConfig.Connect(new IConfigurationReady() {
            @Override
            public void onConfigurationReady() {
                // Connect answers on an OkHttp thread; the networks are built on the main one.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        _initAdNetworks();
                    }
                });
            }

            @Override
            public void onConfigurationError() {
                Log.w(_logTag, "The ads config could not be loaded, so no ads are shown");
            }
        });
    }

    public AdsConfig getAdsConfig() {
        return _adsConfig;
    }

    void _initAdNetworks() {
        // All three factories are registered before initAdNetworksAndPlacements runs; a configured
        // network with no factory has nothing to build from.
        _adsConfig.setInitCallbackForNetwork(AdmobNetwork.name, new IInitNetworkCallback() {
            @Override
            public IAdNetwork init() {
                return _started(new AdmobNetwork(BatteryCalibratorApplication.this,
                        getString(R.string.admob_app_id), getString(R.string.admob_banner_id),
                        getString(R.string.admob_interstitial_id), getString(R.string.admob_test_banner_id),
                        getString(R.string.admob_test_interstitial_id)));
            }
        });
        _adsConfig.setInitCallbackForNetwork(AppnextNetwork.name, new IInitNetworkCallback() {
            @Override
            public IAdNetwork init() {
                return _started(new AppnextNetwork(BatteryCalibratorApplication.this, getString(R.string.appnext_placement_id)));
            }
        });
        _adsConfig.setInitCallbackForNetwork(StartAppNetwork.name, new IInitNetworkCallback() {
            @Override
            public IAdNetwork init() {
                return _started(new StartAppNetwork(BatteryCalibratorApplication.this, getString(R.string.startapp_app_id)));
            }
        });
        // These callbacks only log; callers read the chosen networks from the config through
        // getBannerAdNetwork and getInterstitialAdNetwork.
        _adsConfig.initAdNetworksAndPlacements(AdsConfig.NetworksQuery.kAvailableAdUnitNetwork, new AdsConfig.IAdUnitsInitialization() {
            @Override
            public void bannersReady() {
                Log.i(_logTag, "Banner network ready");
            }

            @Override
            public void bannersError() {
                Log.i(_logTag, "No banner network could load a banner");
            }

            @Override
            public void interstitialsReady() {
                Log.i(_logTag, "Interstitial network ready");
            }
        });
    }

    /**
     * The network when its init succeeds, else null, which drops it from the selection.
     */
    static IAdNetwork _started(IAdNetwork network) {
        return network.init() ? network : null;
    }
}
