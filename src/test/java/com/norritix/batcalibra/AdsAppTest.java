/*
 * End-to-end tests of the application against a served ads config. Each test enqueues one document
 * and starts the server, and only then reaches the application, so its load in onCreate finds the
 * server. _startApp polls until ADMOB has a built network. Tests then launch the calibrator and
 * run it to the dialog near the 55th second. They check which dialog, ad and phase follow for each
 * incentivation dialog type, with ads off, and for cross-promotion.
 */
package com.norritix.batcalibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.ads.AdNetworkConfig;
import com.ads.AdsConfig;
import com.google.android.gms.ads.AdView;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The app with its ads config served where its URL setting points (localhost:8099): the app starts
 * in each test once the server is up.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdsAppTest {
    /**
     * The two slots take the ip value and the dt number. With ip 0 the plain ready dialog appears;
     * with 1.0 the install dialog of type dt appears, and tests use dt 1 to 3.
     */
    static final String kAdmobInterstitial = "\"ADMOB\":{\"ip\":%s,\"dt\":%d,\"si\":true,\"inp\":1}";
    final MockWebServer _server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        _server.shutdown();
    }

    /** Serves the config, starts the app and waits until it has built its networks from it. */
    AdsConfig _startApp(boolean showAds, String networks, String crossPromotion) throws Exception {
        // Every document lists the same three networks; only sa, the nc entries and cp vary
        // between tests.
        _server.enqueue(new MockResponse().setBody("{\"sa\":" + showAds + ",\"in\":[\"ADMOB\",\"APN\",\"STARTAPP\"],"
                + "\"bsel\":\"p\",\"isel\":\"p\",\"ir\":false,\"nc\":{" + networks + "},\"cp\":[" + crossPromotion + "]}"));
        // Port 8099 matches the URL resource the application reads, and the server is started
        // before the first getApplication call, which is when the lazy application is created and
        // begins its load.
        _server.start(8099);
        AdsConfig config = ((BatteryCalibratorApplication) RuntimeEnvironment.getApplication()).getAdsConfig();
        // Up to 100 rounds of 50 ms, about five seconds, because the config arrives on a network
        // thread and the networks are then built from a main-looper post.
        for (int i = 0; i < 100; i++) {
            Phone.idle(0);
            AdNetworkConfig admob = config.getAdNetworkConfigByName("ADMOB");
            // ADMOB having an adNetwork shows that initAdNetworksAndPlacements has run; every
            // document here has an ADMOB entry.
            if (admob != null && admob.adNetwork != null)
                return config;
            Thread.sleep(50);
        }
        throw new AssertionError("The app built no ad network");
    }

    /** Runs the calibration without root up to the middle ad. */
    BatteryCalibrator _runToMiddleAd(String networks) throws Exception {
        _startApp(true, networks, "");
        BatteryCalibrator activity = Phone.launch().get();
        Phone.idleTo(Phone.calibrate(activity), 55000);
        return activity;
    }

    void _assertPhase1(BatteryCalibrator activity) {
        Phone.idle(1000);
        assertEquals(activity.getString(R.string.calibrating_and_backingup), Phone.text(activity, R.id.progressPanelTextView));
    }

    @Test
    public void configFromTheUrlSettingChoosesTheNetworks() throws Exception {
        AdsConfig config = _startApp(true, "\"ADMOB\":{\"sb\":true,\"bp\":1,\"si\":true,\"inp\":3},"
                + "\"APN\":{\"si\":true,\"inp\":1},\"STARTAPP\":{\"si\":true,\"inp\":2}", "");

        // The path shows the application fetched its config from this server. The other asserts
        // follow from bp and inp, where the lowest number wins: APN's inp of 1 beats STARTAPP's 2
        // and ADMOB's 3.
        assertEquals("/ads_config.json", _server.takeRequest().getPath());
        assertEquals("ADMOB", config.getBannerAdNetwork().name);
        assertEquals("APN", config.getInterstitialAdNetwork().name);
        // STARTAPP loses the selection but still gets a built network.
        assertTrue(config.getAdNetworkConfigByName("STARTAPP").adNetwork != null);
    }

    @Test
    public void readyBannerShowsInItsContainer() throws Exception {
        _startApp(true, "\"ADMOB\":{\"sb\":true,\"bp\":1}", "");
        BatteryCalibrator activity = Phone.launch().get();

        ViewGroup container = activity.findViewById(R.id.banner_container);
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    @Test
    public void everyRunShowsTheAdOfTheReadyToCalibrateDialogThenPhase1() throws Exception {
        BatteryCalibrator activity = _runToMiddleAd(String.format(kAdmobInterstitial, "0", 0));

        // With ip 0 the plain ready dialog shows, and accepting it moves on to phase 1.
        assertEquals(activity.getString(R.string.finished_retrieved_information), Phone.message());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        _assertPhase1(activity);
        Phone.idle(40000);
        assertEquals(activity.getString(R.string.calibration_finished_shutdown_noroot), Phone.message());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);

        // A second run behaves the same way, so the ad dialog is not limited to the first
        // calibration.
        Phone.idleTo(Phone.calibrate(activity), 55000);
        assertEquals(activity.getString(R.string.finished_retrieved_information), Phone.message());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        _assertPhase1(activity);
    }

    @Test
    public void answeringNoShowsTheAdAndEndsTheRun() throws Exception {
        BatteryCalibrator activity = _runToMiddleAd(String.format(kAdmobInterstitial, "0", 0));
        AdsConfig config = ((BatteryCalibratorApplication) activity.getApplication()).getAdsConfig();

        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        // The negative answer still shows the interstitial, seen through the AdmobNetwork log, and
        // a new one is ready right after.
        assertTrue(ShadowLog.getLogsForTag("AdmobNetwork").stream().anyMatch(log -> log.msg.startsWith("Admob ad closed")));
        assertTrue(config.getInterstitialAdNetwork().adNetwork.isInterstitialReady());
        Phone.idle(40000);
        // After 40 s the run has ended: the buttons are back, the progress panel is hidden and no
        // dialog is showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressPanel).getVisibility());
        assertFalse(Phone.dialog().isShowing());
    }

    @Test
    public void incentivationDialogsLeadOnToPhase1AfterTheAd() throws Exception {
        BatteryCalibrator activity = _runToMiddleAd(String.format(kAdmobInterstitial, "1.0", 1));
        assertEquals(activity.getString(R.string.install_application), Phone.message());
        // Type 1 hides the negative button, so the positive one is the only way on.
        assertEquals(View.GONE, Phone.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        _assertPhase1(activity);
    }

    @Test
    public void twoButtonDialogGoesOnAfterTheAdWhenAnsweredNo() throws Exception {
        BatteryCalibrator activity = _runToMiddleAd(String.format(kAdmobInterstitial, "1.0", 2));
        assertEquals(activity.getString(R.string.install_application), Phone.message());
        // Type 2 enables its negative button from the start, and that answer still continues to
        // phase 1.
        assertTrue(Phone.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        _assertPhase1(activity);
    }

    @Test
    public void cappedDialogEnablesNoAfter20Seconds() throws Exception {
        BatteryCalibrator activity = _runToMiddleAd(String.format(kAdmobInterstitial, "1.0", 3));
        AlertDialog dialog = Phone.dialog();
        assertEquals(activity.getString(R.string.install_application), Phone.message());
        // Type 3 starts with the negative button disabled; the two idles add up to 20 s, and the
        // button turns on only during the last 3 s.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        // The dialog came up less than 3 s before the run's 55th second.
        Phone.idle(17000);
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        Phone.idle(3000);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        _assertPhase1(activity);
    }

    @Test
    public void adsOffGoesStraightToPhase1() throws Exception {
        AdsConfig config = _startApp(false, String.format(kAdmobInterstitial, "1.0", 1), "");
        BatteryCalibrator activity = Phone.launch().get();
        long start = Phone.calibrate(activity);
        AlertDialog confirm = Phone.dialog();

        // At 53.5 s the confirmation dialog is still the current one, because with sa false no
        // middle dialog replaces it.
        Phone.idleTo(start, 53500);
        assertEquals(confirm, Phone.dialog());
        // Networks are still built and loaded when sa is false; only showing ads is turned off.
        assertTrue(config.getInterstitialAdNetwork().adNetwork.isInterstitialReady());
        _assertPhase1(activity);
    }

    @Test
    public void uninstalledCrossPromotionOpensItsStorePage() throws Exception {
        _startApp(true, "\"ADMOB\":{}", "\"com.example.promo\"");
        BatteryCalibrator activity = Phone.launch().get();

        // ADMOB has an empty entry, so only cp matters here: an uninstalled package opens the
        // promotion screen at launch with the banner layout.
        Intent promotion = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrossPromotionActivity.class.getName(), promotion.getComponent().getClassName());
        assertEquals(R.layout.activity_banner, promotion.getIntExtra("layout_id", 0));
        CrossPromotionActivity screen = Robolectric.buildActivity(CrossPromotionActivity.class, promotion).setup().get();
        ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The click opens the market URL built from the package name and finishes the promotion
        // screen.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.promo", store.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void promotionFallsBackToTheWebAndSkipsInstalledPackages() throws Exception {
        _startApp(true, "\"ADMOB\":{}", "\"com.example.promo\"");
        String web = "https://play.google.com/store/apps/details?id=com.example.promo";
        // With activity checking on, an intent that no activity resolves fails to start; only the
        // web URL gets a resolver, so the market URL fails and the web URL is opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        Intent promotion = shadowOf(Phone.launch().get()).getNextStartedActivity();
        CrossPromotionActivity screen = Robolectric.buildActivity(CrossPromotionActivity.class, promotion).setup().get();
        ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals(web, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Once the package counts as installed, launching starts no promotion activity.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.promo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        assertNull(shadowOf(Phone.launch().get()).getNextStartedActivity());
    }
}
