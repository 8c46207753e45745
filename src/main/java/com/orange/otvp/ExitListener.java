/*
 * Dialog button listener that calls the callback's onCancel on every click, whatever button was
 * pressed.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class ExitListener implements DialogInterface.OnClickListener {
    final PlaybackCallback callback;

    ExitListener(PlaybackCallback c) {
        this.callback = c;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.callback.onCancel();
    }
}
