package com.tech.applications.coretools;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryTools {

    /**
     * Level is level * 100 / scale, voltage comes in millivolts and temperature in tenths of a
     * degree. Without a broadcast every value is 0.
     */
    public static BatteryData getBatteryData(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            battery = new Intent();
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return new BatteryData(level * 100 / scale,
                battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0,
                battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0);
    }
}
