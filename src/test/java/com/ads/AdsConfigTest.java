/*
 * Robolectric tests for AdsConfig and the three ad network wrappers. They cover loading a JSON
 * config from a MockWebServer, choosing interstitial and banner networks by priority or weight
 * with failover, and how each network handles ids, extras and saved state. Loading is waited on
 * through a latch, and network setup is settled by idling the main looper. Callbacks append their
 * names to _events, so each assert on the joined list checks both order and count.
 */
package com.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsConfigTest {
    /**
     * STARTAPP has an nc entry but is absent from the in list, which is why its config comes back
     * null below; the APN extras supply the value read back from extras.
     */
    static final String kConfig = "{\"sa\":false,\"in\":[\"ADMOB\",\"APN\"],\"bsel\":\"w\",\"isel\":\"p\",\"ir\":true,"
            + "\"nc\":{\"ADMOB\":{\"ip\":0.25,\"dt\":3,\"si\":true,\"inw\":5,\"inp\":2,\"sb\":true,\"bw\":7,\"bp\":1},"
            + "\"APN\":{\"ex\":{\"anat\":\"MANAGED\"}},\"STARTAPP\":{\"si\":true}},\"cp\":[\"com.example.promo\"]}";
    final Context _context = RuntimeEnvironment.getApplication();
    final MockWebServer _server = new MockWebServer();
    final List<String> _events = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        _server.shutdown();
    }

    /** Connects a new AdsConfig to the test server and says how the load ended. */
    String _connect(AdsConfig config) throws Exception {
        final String[] result = {"no answer"};
        final CountDownLatch done = new CountDownLatch(1);
        config.Connect(new IConfigurationReady() {
            @Override
            public void onConfigurationReady() {
                result[0] = "ready";
                done.countDown();
            }

            @Override
            public void onConfigurationError() {
                result[0] = "error";
                done.countDown();
            }
        });
        // Connect answers on another thread, so the latch keeps the asserts from running before
        // the load ends; after 5 s the result stays "no answer".
        done.await(5, TimeUnit.SECONDS);
        return result[0];
    }

    AdsConfig _served(String body) throws Exception {
        _server.enqueue(new MockResponse().setBody(body));
        return new AdsConfig(_server.url("/config").toString());
    }

    /** A config whose networks come from the given callbacks, with no banner search. */
    AdsConfig _withInterstitials(int selectionType, Object... nameWeightAndCallback) {
        // Never connected, so the empty URL is not used; network configs are added by hand
        // instead.
        AdsConfig config = new AdsConfig("");
        config.setInterstitialSelectionType(selectionType);
        for (int i = 0; i < nameWeightAndCallback.length; i += 3) {
            AdNetworkConfig network = new AdNetworkConfig();
            network.name = (String) nameWeightAndCallback[i];
            network.canShowInterstitials = true;
            // Weight and priority get the same number, so one argument list serves both selection
            // types.
            network.interstitialsWeight = network.interstitialsPriority = (Integer) nameWeightAndCallback[i + 1];
            config.addNetworkConfig(network);
            config.setInitCallbackForNetwork(network.name, (IInitNetworkCallback) nameWeightAndCallback[i + 2]);
        }
        return config;
    }

    void _init(AdsConfig config) {
        config.initAdNetworksAndPlacements(AdsConfig.NetworksQuery.kAvailableAdUnitNetwork, new AdsConfig.IAdUnitsInitialization() {
            @Override
            public void bannersReady() {
                _events.add("bannersReady");
            }

            @Override
            public void bannersError() {
                _events.add("bannersError");
            }

            @Override
            public void interstitialsReady() {
                _events.add("interstitialsReady");
            }
        });
        // Idling runs whatever initialization queued on the main looper, so the selection and the
        // events are settled when _init returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    IInitNetworkCallback _appnext(final String placementId) {
        // Returned without calling init; with an empty placement id its interstitial fails to
        // load, which the failover tests rely on.
        return () -> new AppnextNetwork(_context, placementId);
    }

    IInitNetworkCallback _startApp() {
        return () -> {
            // Unlike _appnext, this factory calls init itself, and its network loads in these
            // tests, so it is the one that ends up chosen.
            StartAppNetwork network = new StartAppNetwork(_context, "200000000");
            network.init();
            return network;
        };
    }

    @Test
    public void goodConfigFillsEveryListedNetwork() throws Exception {
        _server.start();
        AdsConfig config = _served(kConfig);

        assertEquals("ready", _connect(config));
        // With sa false, ads are off, yet the rest of the document is still read.
        assertFalse(config.canShowAds());
        assertTrue(config.canShowReviewIncentivation());
        assertEquals("com.example.promo", config.getCrossPromotionPackage());
        // The asserts tie the ADMOB keys to fields: ip to incentivationPercent, dt 3 to the capped
        // two-button dialog, si and sb to the show flags, and inw, inp, bw, bp in that order.
        AdNetworkConfig admob = config.getAdNetworkConfigByName("ADMOB");
        assertEquals(0.25, admob.incentivationPercent, 0);
        assertEquals(AdsConfig.kTwoButtonDialogWithCappedCancel, admob.dialogType);
        assertTrue(admob.canShowInterstitials && admob.canShowBanners);
        assertEquals("5 2 7 1", admob.interstitialsWeight + " " + admob.interstitialsPriority + " " + admob.bannersWeight + " " + admob.bannersPriority);
        assertEquals("MANAGED", config.getAdNetworkConfigByName("APN").extras.get("anat"));
        assertEquals(null, config.getAdNetworkConfigByName("STARTAPP"));
    }

    @Test
    public void httpErrorsAndBadDocumentsReachTheListenerAsErrors() throws Exception {
        // A 500 status fails the load even though the body is a valid config.
        _server.enqueue(new MockResponse().setResponseCode(500).setBody(kConfig));
        _server.start();
        assertEquals("error", _connect(new AdsConfig(_server.url("/config").toString())));

        // Each body differs from the good one by a single change: a missing ir, an unknown banner
        // or interstitial selection letter, or a non-string cross-promotion entry, and each must
        // fail.
        String[] bad = {kConfig.replace("\"ir\":true,", ""), kConfig.replace("\"bsel\":\"w\"", "\"bsel\":\"x\""),
                kConfig.replace("\"isel\":\"p\"", "\"isel\":\"x\""), kConfig.replace("[\"com.example.promo\"]", "[7]")};
        for (String body : bad)
            assertEquals(body, "error", _connect(_served(body)));
    }

    @Test
    public void priorityTriesTheNextNetworkWhenOneFailsToLoad() {
        AdsConfig config = _withInterstitials(AdsConfig.SelectionType.kPriority,
                "APN", 1, _appnext(""), "STARTAPP", 2, _startApp());
        _init(config);
        // APN has the better priority, 1, but cannot load with its empty placement, so selection
        // moves on to STARTAPP and reports ready only once.
        assertEquals("STARTAPP", config.getInterstitialAdNetwork().name);
        assertEquals("[interstitialsReady]", _events.toString());
    }

    @Test
    public void bannerSearchesReportAnErrorOnceNoNetworkIsLeft() {
        // Both selection types run the same two steps and add to the shared _events list, which is
        // why four errors are expected at the end.
        for (int selectionType : new int[]{AdsConfig.SelectionType.kPriority, AdsConfig.SelectionType.kWeight}) {
            AdsConfig banners = new AdsConfig("");
            banners.setBannerSelectionType(selectionType);
            AdNetworkConfig admob = new AdNetworkConfig();
            admob.name = AdmobNetwork.name;
            admob.canShowBanners = true;
            admob.bannersWeight = 10;
            banners.addNetworkConfig(admob);
            // Empty ad unit ids leave AdMob nothing to load, so the only candidate fails.
            banners.setInitCallbackForNetwork(AdmobNetwork.name, () -> new AdmobNetwork(_context, "app", "", "", "", ""));
            _init(banners);
            assertEquals(null, banners.getBannerAdNetwork());

            // A config with no init callback has no network to load from.
            AdNetworkConfig apn = new AdNetworkConfig();
            apn.name = AppnextNetwork.name;
            apn.canShowBanners = true;
            apn.bannersWeight = apn.bannersPriority = 5;
            banners.addNetworkConfig(apn);
            // A second _init on the same config reports another bannersError instead of keeping
            // the first result.
            _init(banners);
        }
        assertEquals("[bannersError, bannersError, bannersError, bannersError]", _events.toString());
    }

    @Test
    public void weightPicksByRunningTotalAndDrawsAgainWithoutAFailedNetwork() {
        AdsConfig config = _withInterstitials(AdsConfig.SelectionType.kWeight,
                "APN", 10, _appnext("placement"), "STARTAPP", 30, _startApp());
        // Weights 10 and 30 give a total of 40, so 0.5 lands at 20, past APN's running total of 10
        // and within STARTAPP's 40.
        config._random = _fixed(0.5f);
        _init(config);
        assertEquals("STARTAPP", config.getInterstitialAdNetwork().name);

        // With the weights reversed, 20 falls inside APN's 30, and APN's empty placement then
        // fails.
        config = _withInterstitials(AdsConfig.SelectionType.kWeight,
                "APN", 30, _appnext(""), "STARTAPP", 10, _startApp());
        // APN is drawn first; then the draw over STARTAPP alone picks it with the same value.
        config._random = _fixed(0.5f);
        _init(config);
        assertEquals("STARTAPP", config.getInterstitialAdNetwork().name);
        assertEquals("[interstitialsReady, interstitialsReady]", _events.toString());
    }

    static Random _fixed(final float value) {
        return new Random() {
            @Override
            public float nextFloat() {
                return value;
            }
        };
    }

    @Test
    public void admobTestIdWinsOverTheRealOne() {
        // The arguments are app, banner, interstitial, test banner and test interstitial ids, in
        // the order the application passes them; a non-empty test interstitial id replaces the
        // real one.
        AdmobNetwork network = new AdmobNetwork(_context, "app", "banner", "real", "", "test");
        network.initInterstitial(new HashMap<String, String>());
        assertEquals("test", network._interstitialAd.getAdUnitId());

        network = new AdmobNetwork(_context, "app", "banner", "real", "", "");
        network.initInterstitial(new HashMap<String, String>());
        assertEquals("real", network._interstitialAd.getAdUnitId());
    }

    @Test
    public void appnextCreativeTypeComesFromTheExtras() {
        AppnextNetwork network = new AppnextNetwork(_context, "placement");
        HashMap<String, String> extras = new HashMap<>();
        // Both a missing anat and STATIC give the static creative type, while OTHER gives managed.
        network.initInterstitial(extras);
        assertEquals("static", network._interstitial.getCreativeType());
        extras.put("anat", "STATIC");
        network.initInterstitial(extras);
        assertEquals("static", network._interstitial.getCreativeType());
        extras.put("anat", "OTHER");
        network.initInterstitial(extras);
        assertEquals("managed", network._interstitial.getCreativeType());
    }

    @Test
    public void startAppLoadsTheOfferWallAndKeepsItAcrossSavedState() {
        // Reuses the factory, so the network is already initialized; initInterstitial is given
        // null here, while the other network tests pass a map.
        StartAppNetwork network = (StartAppNetwork) _startApp().init();
        network.initInterstitial(null);
        network.setAdListener(new IADResult() {
            public void onAdLoaded() { _events.add("loaded"); }
            public void onAdError(String errorMsg) { _events.add("error"); }
            public void onAdOpened() { _events.add("opened"); }
            public void onAdClicked() { _events.add("clicked"); }
            public void onAdClosed() { _events.add("closed"); }
        });
        network.cacheAd();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        // The bundle is restored into a fresh instance, which then reports a ready interstitial
        // without loading on its own.
        network.onSaveInstanceState(state);

        StartAppNetwork restored = new StartAppNetwork(_context, "200000000");
        restored.initInterstitial(null);
        restored.onRestoreInstanceState(state);
        assertTrue(restored.isInterstitialReady());
        network.showInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        // After the close the network loads again, which produces the second loaded event.
        assertEquals("[loaded, opened, closed, loaded]", _events.toString());
    }
}
