package com.orange.otvp;

import com.orange.owtves.R;

/**
 * A task to check whether the brightness is set to automatic.
 */
final class BrightnessCheckTask implements Runnable {
	final VolumeBrightnessDialog dialog;

	BrightnessCheckTask(final VolumeBrightnessDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		// Shows the warning each time it runs in automatic mode, that is, on every start of the
		// dialog.
		if (dialog.isBrightnessAuto()) {
			// check if automatic is set. If yes, disable brightness seekBar and
			// inform the user
			DialogFactory.showMessageResource(dialog.getContext(), R.string.str_warning_error_brightness);
			dialog.brightnessSeekBar.setEnabled(false);
		} else {
			dialog.brightnessSeekBar.setEnabled(true);
		}
	}

}
