/*
 * Any click calls hideOverlays(true) on the container; unlike UnsubscribeConfirmListener, it sends
 * nothing to the event handler.
 */
package com.orange.otvp;

import android.view.View;

final /* package */ class UnsubscribeCancelListener implements View.OnClickListener
{
    //
    // Private
    //

    private final SubscriptionContainer container;

    //
    // Constructor
    //

    /* package */ UnsubscribeCancelListener(SubscriptionContainer container)
    {
        this.container = container;
    }

    //
    // View.OnClickListener
    //

    @Override
    public final void onClick(View view)
    {
        this.container.hideOverlays(true);
    }
}
