package com.norritix.batcalibra;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * What the phone does around the app in tests: the battery broadcast, the launcher, the clock and
 * the user's taps on dialogs.
 */
class Phone {

    static void sendBattery(int level, int scale, int millivolts, int tenthsOfDegree) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree));
    }

    static ActivityController<BatteryCalibrator> launch() {
        sendBattery(73, 100, 4123, 310);
        ActivityController<BatteryCalibrator> controller = Robolectric.buildActivity(BatteryCalibrator.class).setup();
        idle(0);
        return controller;
    }

    /** Lets millis of the main thread's time pass. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps "Calibrate now" and confirms; the run's clock starts at the returned time. */
    static long calibrate(BatteryCalibrator activity) {
        activity.findViewById(R.id.calibrate_now).performClick();
        tap(AlertDialog.BUTTON_POSITIVE);
        return SystemClock.uptimeMillis();
    }

    /** Lets the clock run on to millis after start. */
    static void idleTo(long start, long millis) {
        idle(start + millis - SystemClock.uptimeMillis());
    }

    static int icon(BatteryCalibrator activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.progressPanelIconImageView)).getDrawable()).getCreatedFromResId();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void tap(int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }

    static String text(BatteryCalibrator activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
