/*
 * Checks the calibrator's launcher screen and its dialogs under Robolectric. Each test starts the
 * activity through Phone.launch, which sends a sticky battery broadcast before setting the
 * activity up, so every test reads the same battery values. Dialogs are found as the latest
 * AlertDialog and answered with Phone.tap, which also drains the main looper so the answer's
 * effects show on the next line. Time moves only when a test calls Phone.idle, so any delayed step
 * of a run happens inside those calls.
 */
package com.norritix.batcalibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.gelitenight.waveview.library.WaveView;
import com.liulishuo.magicprogresswidget.MagicProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BatteryCalibratorTest {

    @Test
    public void mainScreenShowsTheBatteryBroadcast() {
        // Phone.launch broadcasts level 73 of scale 100, 4123 millivolts and 310 tenths of a
        // degree, which is where each expected value below comes from.
        BatteryCalibrator activity = Phone.launch().get();

        WaveView wave = activity.findViewById(R.id.wave);
        // 73 of a scale of 100 gives the label "73%" and a water level of 0.73; the float is
        // compared with a 1e-6 tolerance.
        assertEquals("73%", wave.getText1());
        assertEquals(0.73f, wave.getWaterLevelRatio(), 1e-6);
        // 4123 millivolts is 4.123 volts, shown with two decimals as "4.12 v".
        assertEquals("4.12 v", Phone.text(activity, R.id.voltageValue));
        // 310 tenths of a degree is 31.0.
        assertEquals("31.0º", Phone.text(activity, R.id.temperatureValue));
        // Before any run, the buttons show and both panels are INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressPanel).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.informationPanel).getVisibility());
    }

    @Test
    public void calibrateNowAsksFirstAndYesStartsTheRun() {
        BatteryCalibrator activity = Phone.launch().get();
        View button = activity.findViewById(R.id.calibrate_now);

        button.performClick();
        // Phone.message reads the message of the most recent AlertDialog, so this is the
        // confirmation asked before a run.
        assertEquals(activity.getString(R.string.start_battery_calibration_process), Phone.message());
        // Answering No leaves the button enabled, and a full second later the progress panel has
        // still not appeared.
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(button.isEnabled());
        Phone.idle(1000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressPanel).getVisibility());

        button.performClick();
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        // Yes disables the button at once, and within 600 ms the progress panel shows the first
        // stage.
        assertFalse(button.isEnabled());
        Phone.idle(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressPanel).getVisibility());
        assertEquals(activity.getString(R.string.identifying_phone), Phone.text(activity, R.id.progressPanelTextView));
    }

    @Test
    public void withoutNetworkTheOnlyAnswerQuits() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app finds no connection when the button is pressed.
        shadowOf(cm).setActiveNetworkInfo(null);
        BatteryCalibrator activity = Phone.launch().get();

        activity.findViewById(R.id.calibrate_now).performClick();
        assertEquals(activity.getString(R.string.no_inet_no_app), Phone.message());
        // The negative button is GONE, so the positive one, which finishes the activity, is the
        // only way out.
        assertEquals(View.GONE, Phone.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenPausesTheRunningStage() {
        ActivityController<BatteryCalibrator> controller = Phone.launch();
        BatteryCalibrator activity = controller.get();
        MagicProgressBar bar = activity.findViewById(R.id.progressPanelProgressBar);
        Phone.calibrate(activity);
        // 3500 ms after the start, the run is expected to be in a stage whose bar is moving.
        Phone.idle(500 + 3000);

        controller.pause();
        float paused = bar.getPercent();
        Phone.idle(20000);
        // While paused, 20 s of main-thread time leave the bar exactly where it stopped.
        assertEquals(paused, bar.getPercent(), 0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.informationPanel).getVisibility());

        controller.resume();
        // The test expects the bar to take 9000 ms to fill, so it idles for the part left after
        // resuming minus 100 ms. For example, paused at 0.5, it idles 4400 ms and the information
        // panel must still be hidden.
        Phone.idle((long) ((1 - paused) * 9000) - 100);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.informationPanel).getVisibility());
        // The information panel must appear within 2900 ms after that point.
        Phone.idle(100 + 2200 + 600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.informationPanel).getVisibility());
    }

    @Test
    public void backAsksBeforeClosing() {
        BatteryCalibrator activity = Phone.launch().get();

        // Back does not close the screen at once: No keeps the activity, and only Yes finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.are_you_sure_exit), Phone.message());
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
