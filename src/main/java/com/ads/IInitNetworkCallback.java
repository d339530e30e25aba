/*
 * Factory whose init returns an IAdNetwork; AdNetworkConfig keeps one in initCallback.
 */
package com.ads;

public interface IInitNetworkCallback {
    IAdNetwork init();
}
