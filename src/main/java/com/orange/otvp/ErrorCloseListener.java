/*
 * Any click hides the container's overlays through hideOverlays(true), the same call
 * ErrorOkListener and UnsubscribeCancelListener make.
 */
package com.orange.otvp;

import android.view.View;

final /* package */ class ErrorCloseListener implements View.OnClickListener
{
    //
    // Private
    //

    private final SubscriptionContainer container;

    //
    // Constructor
    //

    /* package */ ErrorCloseListener(SubscriptionContainer container)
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
