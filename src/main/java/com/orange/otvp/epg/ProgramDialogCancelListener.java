package com.orange.otvp.epg;

import android.content.DialogInterface;

/**
 * Class used to handle a cancellation of the day choice dialog.
 */
final class ProgramDialogCancelListener implements DialogInterface.OnCancelListener {

    private final Container container;

    ProgramDialogCancelListener(final Container container) {
        this.container = container;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void onCancel(final DialogInterface dialog) {
        // dayDialog must be non-null when cancel fires. It is dismissed before the container is
        // told it closed.
        container.dayDialog.dismiss();
        container.onDayDialogClosed();
    }
}
