/*
 * Calls showUnsubscriptionError on the container; it is the unsubscription counterpart of
 * SubscribeFailedRunnable, packaged as a Runnable.
 */
package com.orange.otvp;

final /* package */ class UnsubscribeFailedRunnable implements Runnable
{
    //
    // Private
    //

    private final SubscriptionContainer container;

    //
    // Constructor
    //

    /* package */ UnsubscribeFailedRunnable(SubscriptionContainer container)
    {
        this.container = container;
    }

    //
    // Runnable
    //

    @Override
    public final void run()
    {
        this.container.showUnsubscriptionError();
    }
}
