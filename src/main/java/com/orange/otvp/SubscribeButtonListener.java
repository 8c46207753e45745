/*
 * Click handler of the subscribe button, acting on the container's item at itemIndex.
 */
package com.orange.otvp;

import android.view.View;

final /* package */ class SubscribeButtonListener implements View.OnClickListener
{
    //
    // Private
    //

    private final SubscriptionContainer container;

    //
    // Constructor
    //

    /* package */ SubscribeButtonListener(SubscriptionContainer container)
    {
        this.container = container;
    }

    //
    // View.OnClickListener
    //

    @Override
    public final void onClick(View v)
    {
    	// PayX option: store the "don't show again" choice and notify the event handler
        if (this.container.adapter.isPayX(this.container.itemIndex) && AppPreferences.getInstance().isPaygAllowed())
        {
            // The short description, which is the optShortDesc column for cursor modes, is the key
            // stored with the check box state.
            String productCode = this.container.adapter.getShortDescription(this.container.itemIndex);
            AppPreferences.getInstance().addExcludedOption(this.container.dontShowAgainBox.isChecked(), productCode);
            EventHandler.getInstance().sendPlayPendingChannel();
        }
        else
        {
            // Any other item, or a PAYX item while isPaygAllowed is false, goes through
            // confirmSubscription with the container's alreadySubscribed flag.
            this.container.confirmSubscription(this.container.alreadySubscribed);
        }
    }
}
