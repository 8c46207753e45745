/*
 * On any click, closes the dialog first, then asks EventHandler to restart the activity.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class DismissAndResetListener implements DialogInterface.OnClickListener {
        
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            EventHandler.getInstance().sendRestartActivity();
        }
    }
