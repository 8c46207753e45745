/*
 * Dismisses the dialog and finishes the activity only when it is a VideoActivity. It then sends a
 * message with what set to 15 to the static messageHandler. When that handler is null, the message
 * is not sent.
 */
package com.orange.otvp;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Message;

final class ShowHomeListener implements DialogInterface.OnClickListener {
        final Activity activity;
        ShowHomeListener(Activity act) {
            this.activity = act;
        }
        
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (activity instanceof VideoActivity) {
                activity.finish();
            }
            Message msg = Message.obtain();
            msg.what = 15;
            if (OrangeTVPlayer.messageHandler != null) {
                OrangeTVPlayer.messageHandler.sendMessage(msg);
            }
        }
}
