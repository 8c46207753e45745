/*
 * On any button click, dismisses the dialog and takes no further action.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class DismissOnlyListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
