/*
 * Turns a list click into the container's item index and then opens the next view according to the
 * subscription type.
 */
package com.orange.otvp;

import android.view.View;
import android.widget.AdapterView;

final /* package */ class SubscriptionItemClickListener implements AdapterView.OnItemClickListener
{
    //
    // Private
    //

    private final SubscriptionContainer container;

    //
    // Constructor
    //

    /* package */ SubscriptionItemClickListener(SubscriptionContainer container)
    {
        this.container = container;
    }

    //
    // OnItemClickListener
    //

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // Clicks on header rows are ignored. Positions include headers, so with one header a click
        // at position 3 sets itemIndex 2.
        if (position >= this.container.listView.getHeaderViewsCount())
        {
            this.container.itemIndex = position - this.container.listView.getHeaderViewsCount();

            // NORMAL and PASS show the item's details; PACK opens the filtered grid.
            switch (this.container.subscriptionType)
            {
                case NORMAL:
                case PASS:

                    this.container.showSubscriptionDetails();

                    break;

                case PACK:

                    this.container.openFilteredGrid();

                    break;
            }
        }
    }
}
