/*
 * Handles OK in the reset confirmation: it builds a progress dialog with the reset text, dismisses
 * the confirmation, and passes the progress dialog in the reset-application event.
 */
package com.orange.otvp;

import android.app.Dialog;
import android.content.DialogInterface;

import com.orange.owtves.R;

final class ResetConfirmListener implements DialogInterface.OnClickListener
{
    final AboutResetClickListener owner;

    ResetConfirmListener( AboutResetClickListener obj )
    {
        owner = obj;
    }

    @Override
    public final void onClick( DialogInterface dialog, int which )
    {
        // Built from the container's context before the confirmation is dismissed.
        Dialog progressDialog = DialogFactory.createProgressDialog(
            owner.container.getContext(),
            owner.container.getContext().getResources().getString( R.string.str_reset_app ));

        dialog.dismiss();

        EventHandler.getInstance().sendResetApplication( progressDialog );
    }
}
