/*
 * Asks the user to confirm an application reset in an alert built on the owning container's
 * context, and hands the OK choice to ResetConfirmListener.
 */
package com.orange.otvp;

import android.app.AlertDialog;
import android.view.View;

import com.orange.owtves.R;

final class AboutResetClickListener implements View.OnClickListener
{
    final AboutContainer container;

    AboutResetClickListener( AboutContainer owner )
    {
        container = owner;
    }

    /**
     * Cancel has a null listener, so it only closes the dialog and nothing is reset.
     */
    @Override
    public final void onClick( View view )
    {
        ( new AlertDialog.Builder( container.getContext() ))
            .setTitle( R.string.str_application_name )
            .setIcon( android.R.drawable.ic_dialog_alert )
            .setMessage( R.string.str_about_initialize_confirmation )
            .setPositiveButton( R.string.str_ok, new ResetConfirmListener( this ))
            .setNegativeButton( R.string.str_cancel, null )
            .create()
            .show();
    }
}
