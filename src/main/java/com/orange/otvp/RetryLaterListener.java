/*
 * Calls the callback's onCancel whenever its dialog button is clicked; the button index and dialog
 * are ignored.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class RetryLaterListener implements DialogInterface.OnClickListener {
        final PlaybackCallback callback;
        RetryLaterListener(PlaybackCallback cb) {
            this.callback = cb;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            this.callback.onCancel();
        }
}
