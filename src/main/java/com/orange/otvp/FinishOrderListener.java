/*
 * On click, sends the brightness and volume saved by the stored VolumeBrightnessDialog to
 * EventHandler. It then mutes through that dialog, calls the callback's onCancel and dismisses the
 * dialog. The saved levels go out before muteVolume runs, and the clicked DialogInterface argument
 * is not used.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class FinishOrderListener implements DialogInterface.OnClickListener {
        final PlaybackCallback callback;
        final VolumeBrightnessDialog dialog;
        FinishOrderListener(final VolumeBrightnessDialog dialog, PlaybackCallback callback) {
            this.dialog = dialog;
            this.callback = callback;
        }

        @Override
        public final void onClick(DialogInterface d, int which) {
            EventHandler.getInstance().sendBrightness(dialog.getSavedBrightness());
            EventHandler.getInstance().sendVolume(dialog.getSavedVolume());
            dialog.muteVolume();
            this.callback.onCancel();
            dialog.dismiss();
        }
    }
