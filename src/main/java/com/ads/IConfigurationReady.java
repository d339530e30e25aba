/*
 * Two callbacks, one for a ready configuration and one for a configuration error.
 */
package com.ads;

public interface IConfigurationReady {
    void onConfigurationReady();
    void onConfigurationError();
}
