/*
 * Runs whole calibrations on the main looper's clock, with root and without, and checks each
 * stage's text and icon at fixed times counted from the moment the run was confirmed. The root
 * runs act on real files at absolute paths on the disk of the machine running the tests.
 * RootTools' access flag is set through a static call and so outlives a test. For both reasons
 * tearDown clears the flag and deletes those paths after every test. Each run ends in a dialog
 * whose positive answer should return the screen to its idle layout, and _assertReset checks that
 * layout.
 */
package com.norritix.batcalibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.stericson.RootTools.RootTools;
import com.tech.applications.coretools.SerializationTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CalibrationRunTest {
    /**
     * A root run that succeeds moves this file to kBackup, as the root test checks afterwards.
     */
    static final File kStats = new File("/data/system/batterystats.bin");
    static final File kBackup = new File("/data/system/batterystats.OLD");
    /** When a run has ended, with root and without, counted from its start. */
    static final long kRootRunEnd = 63000;
    static final long kRunEnd = 86000;

    @After
    public void tearDown() throws Exception {
        // The flag is set through a static call, so without this reset a root answer would carry
        // into the next test.
        RootTools.setAccessGiven(false);
        // waitFor makes sure the files are gone before the next test creates or checks them.
        new ProcessBuilder("rm", "-rf", kStats.getPath(), kBackup.getPath()).start().waitFor();
    }

    /**
     * Both text and icon are resource ids. The icon is compared with the drawable resource the
     * image view's drawable was created from.
     */
    void _assertStage(BatteryCalibrator activity, int text, int icon) {
        assertEquals(activity.getString(text), Phone.text(activity, R.id.progressPanelTextView));
        assertEquals(icon, Phone.icon(activity));
    }

    void _assertReset(BatteryCalibrator activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressPanel).getVisibility());
        assertTrue(activity.findViewById(R.id.calibrate_now).isEnabled());
    }

    @Test
    public void runWithoutRootGoesThroughTheAlternativeMethod() {
        // The names are given in lower case so the identified-phone text can show their
        // capitalised form: "samsung" and "galaxy S5" become "Samsung Galaxy S5".
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("galaxy S5");
        ShadowBuild.setManufacturer("samsung");
        BatteryCalibrator activity = Phone.launch().get();
        // Every later check is timed from this start through idleTo, so extra idling in between
        // does not shift the stage times.
        long start = Phone.calibrate(activity);

        Phone.idleTo(start, 4000);
        _assertStage(activity, R.string.identifying_phone, R.drawable.information);
        Phone.idleTo(start, 14000);
        assertEquals("Phone identified: Samsung Galaxy S5 Manufactured by Samsung", Phone.text(activity, R.id.informationTextView));
        Phone.idleTo(start, 22000);
        _assertStage(activity, R.string.detecting_root, R.drawable.user);
        Phone.idleTo(start, 33000);
        // At 33 s the root check has failed. It shows the cancel icon and the alternative-method
        // notice.
        assertEquals(R.drawable.cancel, Phone.icon(activity));
        assertEquals(activity.getString(R.string.no_root_but_hack), Phone.text(activity, R.id.informationTextView));
        Phone.idleTo(start, 45000);
        _assertStage(activity, R.string.detecting_calibrating_alternative_method, R.drawable.gear);
        // At 51.7 s the alternative method has been detected, shown by the ok_100 icon.
        Phone.idleTo(start, 51700);
        assertEquals(R.drawable.ok_100, Phone.icon(activity));
        Phone.idleTo(start, 65000);
        _assertStage(activity, R.string.calibrating_and_backingup, R.drawable.gear);
        // The latest dialog is still the confirmation that was answered, so no end dialog is up
        // yet at 65 s.
        assertFalse(Phone.dialog().isShowing());
        Phone.idleTo(start, kRunEnd);

        // Without root, the end dialog is the no-root variant of the finished message.
        assertEquals(activity.getString(R.string.calibration_finished_shutdown_noroot), Phone.message());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        _assertReset(activity);
    }

    @Test
    public void runWithRootBacksTheStatsUpAndOffersPowerOff() throws Exception {
        // Root access plus an existing stats file is the only combination in these tests that
        // reaches the success dialog with a power-off button.
        RootTools.setAccessGiven(true);
        kStats.getParentFile().mkdirs();
        kStats.createNewFile();
        BatteryCalibrator activity = Phone.launch().get();
        long start = Phone.calibrate(activity);

        // With root the stages run shorter: ok_100 shows at 29.5 s, against 51.7 s without root.
        Phone.idleTo(start, 29500);
        assertEquals(R.drawable.ok_100, Phone.icon(activity));
        Phone.idleTo(start, 40000);
        _assertStage(activity, R.string.calibrating_and_backingup, R.drawable.gear);
        Phone.idleTo(start, kRootRunEnd);

        assertFalse(kStats.exists());
        assertTrue(kBackup.exists());
        assertEquals(activity.getString(R.string.calibration_finished_shutdown), Phone.message());
        // On the root path the positive button is relabelled with shut_down_now.
        assertEquals(activity.getString(R.string.shut_down_now), Phone.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        _assertReset(activity);
        // The power-off command is expected as the first log entry under the RootTools tag.
        assertEquals("Phone powered off: reboot -p", ShadowLog.getLogsForTag("RootTools").get(0).msg);
    }

    @Test
    public void rootBackupFailuresEachEndInTheirDialog() throws Exception {
        RootTools.setAccessGiven(true);
        BatteryCalibrator activity = Phone.launch().get();

        Phone.idleTo(Phone.calibrate(activity), kRootRunEnd);
        // With root but no stats file, the run ends in the not-found dialog.
        assertEquals(activity.getString(R.string.batterystats_not_found), Phone.message());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        _assertReset(activity);

        // A directory where mv must put the file makes the rename exit non-zero.
        kStats.getParentFile().mkdirs();
        kStats.createNewFile();
        new File(kBackup, "batterystats.bin/keep").mkdirs();
        Phone.idleTo(Phone.calibrate(activity), kRootRunEnd);
        // The file has not moved, and the run reports an unknown phone without root.
        assertTrue(kStats.exists());
        assertEquals(activity.getString(R.string.no_known_phone_no_root), Phone.message());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        _assertReset(activity);

        long start = Phone.calibrate(activity);
        Phone.idleTo(start, 40000);
        // Root is lost at 40 s, during the calibrating-and-backing-up stage, which leads to the
        // unknown-failure dialog.
        RootTools.setAccessGiven(false);
        Phone.idleTo(start, kRootRunEnd);
        assertEquals(activity.getString(R.string.calibration_failed_unknown), Phone.message());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        _assertReset(activity);
    }

    @Test
    public void voteOpensTheStorePageOnceAndIsRemembered() {
        BatteryCalibratorApplication app = (BatteryCalibratorApplication) RuntimeEnvironment.getApplication();
        // This turns on the vote dialog, which comes before the end dialog at the end of a run.
        app.getAdsConfig().setShowReviewIncentivation(true);
        BatteryCalibrator activity = Phone.launch().get();

        Phone.idleTo(Phone.calibrate(activity), kRunEnd);
        assertEquals(activity.getString(R.string.gplay_vote), Phone.message());
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.calibration_finished_shutdown_noroot), Phone.message());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        // Declining stores nothing under the bc_data key, so the vote is asked again on the next
        // run.
        assertEquals(null, SerializationTools.deserializeFromSharedPrefs(app, "bc_data"));

        Phone.idleTo(Phone.calibrate(activity), kRunEnd);
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is opened through an ACTION_VIEW intent on a market URI with the app's
        // package, and the end dialog follows it.
        assertEquals("market://details?id=com.norritix.batcalibra", store.getDataString());
        assertEquals(activity.getString(R.string.calibration_finished_shutdown_noroot), Phone.message());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);

        BatteryCalibrator later = Phone.launch().get();
        Phone.idleTo(Phone.calibrate(later), kRunEnd);
        // A new activity skips the vote and shows the end dialog directly, so the earlier Yes
        // outlives the activity that received it.
        assertEquals(later.getString(R.string.calibration_finished_shutdown_noroot), Phone.message());
    }
}
