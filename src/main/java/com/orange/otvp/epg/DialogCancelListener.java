/*
 * Closes the program pointer dialog when it is cancelled and tells the container it closed; if no
 * dialog is set, it does nothing.
 */
package com.orange.otvp.epg;

import android.content.DialogInterface;

/**
 * Class used to handle a cancellation of the program pointer dialog.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {

    private final Container container;

    DialogCancelListener(final Container container) {
        this.container = container;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void onCancel(final DialogInterface dialog) {
        if(container.pointerDialog != null) {
            container.pointerDialog.dismiss();
            container.onPointerDialogClosed();
        }
    }
}
