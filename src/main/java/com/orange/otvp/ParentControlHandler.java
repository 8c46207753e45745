/*
 * Relays every message posted to the parent control activity's handler to that activity's dialogs
 * object, since the switch has only a default branch.
 */
package com.orange.otvp;

import android.os.Handler;
import android.os.Message;

final class ParentControlHandler extends Handler {
    final ParentControlActivity activity;

    ParentControlHandler(ParentControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        switch(message.what) {
            default:
                this.activity.dialogs.handleMessage(message);
        }
    }
}
