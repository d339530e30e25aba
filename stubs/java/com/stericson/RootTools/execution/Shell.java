/*
 * Stand-in for RootTools' Shell, the phone's root shell: each command line runs with /bin/sh -c
 * on this machine, in the background, and the last one's exit code counts. "reboot", the phone's
 * power-off, is only logged and never runs here.
 */
package com.stericson.RootTools.execution;

import android.util.Log;

public class Shell {
    static final String _logTag = "RootTools";

    public Command add(final Command command) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int exitCode = 0;
                for (String line : command._command)
                    exitCode = _run(line);
                command._finish(exitCode);
            }
        }).start();
        return command;
    }

    static int _run(String line) {
        if (line.trim().startsWith("reboot")) {
            Log.i(_logTag, "Phone powered off: " + line);
            return 0;
        }
        try {
            return new ProcessBuilder("/bin/sh", "-c", line).inheritIO().start().waitFor();
        } catch (Exception e) {
            Log.e(_logTag, "Could not run " + line, e);
            return 1;
        }
    }
}
