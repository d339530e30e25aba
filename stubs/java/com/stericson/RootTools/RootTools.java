/*
 * Stand-in for RootTools (com.stericson.RootTools): the phone's root shell, a device this machine
 * isn't. The stand-in phone has no root unless a test's own call grants it.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Shell;

public class RootTools {
    static boolean _accessGiven = false;

    public static boolean isAccessGiven() {
        return _accessGiven;
    }

    /**
     * Only for a test's own call: roots or unroots the stand-in phone.
     */
    public static void setAccessGiven(boolean accessGiven) {
        _accessGiven = accessGiven;
    }

    /**
     * A root shell on a phone without root is denied, as the library does.
     */
    public static Shell getShell(boolean root) throws RootDeniedException {
        if (root && !_accessGiven)
            throw new RootDeniedException("Root Access Denied");
        return new Shell();
    }
}
