/*
 * On click, sends the stored dialog's current volume progress to EventHandler, then calls
 * onConfirm. Unlike FinishOrderListener, it does not restore brightness, mute or dismiss the
 * dialog.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class ProceedWithRemovalListener implements DialogInterface.OnClickListener {
        final PlaybackCallback callback;
        final VolumeBrightnessDialog dialog;
        ProceedWithRemovalListener(final VolumeBrightnessDialog dialog, PlaybackCallback callback) {
            this.dialog = dialog;
            this.callback = callback;
        }

        @Override
        public final void onClick(DialogInterface d, int which) {
            EventHandler.getInstance().sendVolume(dialog.getVolumeProgress());
            this.callback.onConfirm();
        }
}
