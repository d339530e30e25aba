/*
 * Thin wrappers over Context and PackageManager that give this app's package name and tell whether
 * another package is installed.
 */
package com.tech.applications.coretools;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Package queries about this app and the others installed beside it.
 */
public class ActivityTools {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Flags 0 asks only for the basic PackageInfo; the result is unused, and only whether the
        // lookup throws matters.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
