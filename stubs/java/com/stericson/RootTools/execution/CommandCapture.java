/*
 * Stand-in for RootTools' CommandCapture, a Command whose output the library collects.
 */
package com.stericson.RootTools.execution;

public class CommandCapture extends Command {
    public CommandCapture(int id, String... command) {
        super(id, command);
    }
}
