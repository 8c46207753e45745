/*
 * Dialog button listener that calls onConfirm on the callback given at construction for any click
 * it receives.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class ConfirmListener implements DialogInterface.OnClickListener {
        final PlaybackCallback callback;
        ConfirmListener(PlaybackCallback cb) {
            this.callback = cb;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            this.callback.onConfirm();
        }
}
