/*
 * Wraps a call to updateEmptyState on the given list view so it can be passed wherever a Runnable
 * is expected.
 */
package com.orange.otvp;

final /* package */ class ListRefreshRunnable implements Runnable
{
    //
    // Private
    //

    private final SubscriptionListView listView;

    //
    // Constructor
    //

    /* package */ ListRefreshRunnable(SubscriptionListView listView)
    {
        this.listView = listView;
    }

    //
    // Runnable
    //

    @Override
    public final void run()
    {
        this.listView.updateEmptyState();
    }
}
