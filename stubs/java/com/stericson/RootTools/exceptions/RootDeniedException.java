/*
 * Stand-in for RootTools' RootDeniedException: thrown when the stand-in phone refuses root.
 */
package com.stericson.RootTools.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
