/*
 * Runs showSubscriptionError on the container, packaging that call as a Runnable so it can be
 * handed to code that executes tasks.
 */
package com.orange.otvp;

final /* package */ class SubscribeFailedRunnable implements Runnable
{
    //
    // Private
    //

    private final SubscriptionContainer container;

    //
    // Constructor
    //

    /* package */ SubscribeFailedRunnable(SubscriptionContainer container)
    {
        this.container = container;
    }

    //
    // Runnable
    //

    @Override
    public final void run()
    {
        this.container.showSubscriptionError();
    }
}
