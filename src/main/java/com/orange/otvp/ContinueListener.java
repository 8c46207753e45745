/*
 * Passes each dialog click to the callback's onConfirm, ignoring both the dialog and which button
 * was pressed.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class ContinueListener implements DialogInterface.OnClickListener {
        final PlaybackCallback callback;
        ContinueListener(PlaybackCallback cb) {
            this.callback = cb;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            this.callback.onConfirm();
        }
}
