/*
 * Runs on its own thread from message 52: stops the EPG manager, aborting the current request,
 * then sends the finish-reset event carrying the dialog.
 */
package com.orange.otvp;

import android.app.Dialog;

import com.orange.otvp.epg.AbortPolicy;
import com.orange.otvp.epg.EpgManager;

final class DialogDismissRunnable implements Runnable
{
    final ActivityHelper owner;
    final Dialog dialog;

    DialogDismissRunnable( ActivityHelper obj, Dialog dialogView )
    {
        owner = obj;
        dialog = dialogView;
    }

    @Override
    public final void run()
    {
        EpgManager.getInstance().stop( AbortPolicy.ABORT_CURRENT_REQUEST );
        EventHandler.getInstance().sendFinishReset( dialog );
    }
}
