/*
 * Stand-in for the Appnext SDK (com.appnext), an ad service: loads answer on the main thread,
 * loaded when the placement id is not empty, failed otherwise.
 */
package com.appnext.base;

import android.content.Context;
import android.util.Log;

public class Appnext {
    public static void init(Context context) {
        Log.i("Appnext", "Initialized for " + context.getPackageName());
    }
}
