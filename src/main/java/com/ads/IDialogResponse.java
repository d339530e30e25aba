/*
 * Callbacks that receive the yes or no answer from a dialog.
 */
package com.ads;

public interface IDialogResponse {
    void onYesClicked();
    void onNoClicked();
}
