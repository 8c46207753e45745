/*
 * A click hides the container's warning layout, sends the stored product code with the container
 * to the event handler, and then sends a loading signal of true.
 */
package com.orange.otvp;

import android.view.View;

final /* package */ class UnsubscribeConfirmListener implements View.OnClickListener
{
    final String productCode;

    private final SubscriptionContainer container;

    UnsubscribeConfirmListener(SubscriptionContainer container, String productCode)
    {
        this.container = container;
        this.productCode = productCode;
    }

    @Override
    public final void onClick(View v)
    {
        this.container.warningLayout.setVisibility(View.GONE);
        EventHandler.getInstance().sendOptionCode(this.productCode, this.container);
        // Sends flag
        EventHandler.getInstance().sendLoading(true);
    }
}
