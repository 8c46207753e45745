/*
 * Dialog button listener that reports every click as a cancellation by calling the callback's
 * onCancel.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class DeclineListener implements DialogInterface.OnClickListener {
    final PlaybackCallback callback;
    DeclineListener(PlaybackCallback c) {
        this.callback = c;
    }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            this.callback.onCancel();
        }
    }
