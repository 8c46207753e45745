/*
 * Dialog listener that forwards a click on any button to the callback's onConfirm.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class QuitDialogListener implements DialogInterface.OnClickListener {

	final PlaybackCallback callback;

	QuitDialogListener(PlaybackCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		callback.onConfirm();
	}
}
