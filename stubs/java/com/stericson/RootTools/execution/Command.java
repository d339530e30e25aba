/*
 * Stand-in for RootTools' Command: command lines, their exit code and whether they have finished.
 */
package com.stericson.RootTools.execution;

public class Command {
    final int _id;
    final String[] _command;
    int _exitCode = -1;
    boolean _finished = false;

    public Command(int id, String... command) {
        _id = id;
        _command = command;
    }

    public int getExitCode() {
        return _exitCode;
    }

    public synchronized boolean isFinished() {
        return _finished;
    }

    /**
     * Sets the exit code, marks the command finished and wakes whoever waits on it.
     */
    synchronized void _finish(int exitCode) {
        _exitCode = exitCode;
        _finished = true;
        notifyAll();
    }
}
