/*
 * Opens the reminder choices for the program the container last selected, then closes the program
 * pointer dialog and signals that it closed.
 */
package com.orange.otvp.epg;

import android.view.View;

import com.orange.otvp.ReminderManager;

/**
 * A listener used to show the reminder choices for the selected program.
 */
final class ReminderClickListener implements View.OnClickListener {

    private final Container container;

    ReminderClickListener(final Container container) {
        this.container = container;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void onClick(final View v) {
        // selectedProgram is the value ContainerHandler stored on PROGRAM_DIALOG before showing
        // the popup.
        ReminderManager.getInstance().showReminderChoices(container.selectedProgram);
        container.pointerDialog.dismiss();
        container.onPointerDialogClosed();
    }
}
