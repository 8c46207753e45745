/*
 * Dialog click handler that passes every button press to the callback's onConfirm, whatever button
 * was chosen.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class ChannelListener implements DialogInterface.OnClickListener {
    final PlaybackCallback callback;

    ChannelListener(PlaybackCallback cb) {
        this.callback = cb;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.callback.onConfirm();
    }	
}
