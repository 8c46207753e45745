/*
 * Runs when the episodes dialog is cancelled: it stops the controller's refresh timer, dismisses
 * the dialog and clears the reference.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final EpisodesDialogController owner;

    DialogCancelListener(final EpisodesDialogController o) {
        super();
        owner = o;
    }

    @Override
	public final void onCancel(final DialogInterface dialog) {
		// Stop refresh timer
		owner.refreshTimer.cancel();
		owner.dialog.dismiss();
		// Leaving the field null makes EpisodeClickListener's null check skip the timer cancel and
		// the second dismiss.
		owner.dialog = null;
	}
}
