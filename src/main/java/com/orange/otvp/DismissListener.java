/*
 * Closes the clicked dialog and does nothing else, whatever button was pressed.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
}
