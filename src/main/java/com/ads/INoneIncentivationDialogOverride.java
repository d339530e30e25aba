/*
 * Hook with one method that shows a dialog for the given ad network.
 */
package com.ads;

public interface INoneIncentivationDialogOverride {
    void showDialog(IAdNetwork pAdNetwork);
}
