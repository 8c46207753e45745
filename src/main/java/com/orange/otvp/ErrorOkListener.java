/*
 * Any click calls hideOverlays(true) on the container, with the same effect as ErrorCloseListener
 * and UnsubscribeCancelListener.
 */
package com.orange.otvp;

import android.view.View;

final /* package */ class ErrorOkListener implements View.OnClickListener
{
    //
    // Private
    //

    private final SubscriptionContainer container;

    //
    // Constructor
    //

    /* package */ ErrorOkListener(SubscriptionContainer container)
    {
        this.container = container;
    }

    //
    // OnClickListener
    //

    @Override
    public final void onClick(View v)
    {
        this.container.hideOverlays(true);
    }
}
