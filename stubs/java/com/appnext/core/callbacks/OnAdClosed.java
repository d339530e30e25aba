/*
 * Stand-in for the Appnext SDK (com.appnext), an ad service: loads answer on the main thread,
 * loaded when the placement id is not empty, failed otherwise.
 */
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
