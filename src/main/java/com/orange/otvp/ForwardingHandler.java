/*
 * Passes every message it receives to the fragment's overlayDialogs, and drops the message when
 * that field is null at handling time.
 */
package com.orange.otvp;

import android.os.Handler;
import android.os.Message;

final class ForwardingHandler extends Handler {
    ForwardingHandler(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void handleMessage(Message message) {
        if (fragment.overlayDialogs != null)
            fragment.overlayDialogs.handleMessage(message);
    }

    final PlaybackFragment fragment;
}
