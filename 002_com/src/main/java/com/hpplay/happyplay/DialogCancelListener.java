/*
 * Cancel listener for the daemon service's dialog; it calls handleDialogCancel(true) on the
 * service only while a dialog is still set.
 */
package com.hpplay.happyplay;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    private daemonService service = null;

    DialogCancelListener(daemonService daemonservice) {
        this.service = daemonservice;
    }

    public final void onCancel(DialogInterface f) {
        if (this.service.dialog != null) {
            this.service.handleDialogCancel(true);
        }

    }
}
