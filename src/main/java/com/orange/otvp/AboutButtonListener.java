package com.orange.otvp;

import android.view.View;

/**
 * Any click sends a go-back through the event handler.
 */
final /* package */ class AboutButtonListener implements View.OnClickListener
{
    //
    // Private
    //

    private final AboutContainer container;

    //
    // Constructor
    //

    /* package */ AboutButtonListener(AboutContainer container)
    {
        this.container = container;
    }

    //
    // OnClickListener
    //

    @Override
    public final void onClick(View v)
    {
        EventHandler.getInstance().sendGoBack();
    }
}
