/*
 * Forwards each click on its dialog button to the callback's onConfirm; the dialog itself is left
 * untouched.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class DismissCallbackListener implements DialogInterface.OnClickListener {
        final PlaybackCallback callback;
        DismissCallbackListener(PlaybackCallback cb) {
            this.callback = cb;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            this.callback.onConfirm();
        }
}
