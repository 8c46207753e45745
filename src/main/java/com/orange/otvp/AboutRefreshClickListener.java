package com.orange.otvp;

import android.view.View;

final class AboutRefreshClickListener implements View.OnClickListener
{
    final AboutContainer container;

    AboutRefreshClickListener( AboutContainer owner )
    {
        container = owner;
    }

    @Override
    public final void onClick( View view )
    {
        // Refresh only sends a go-back; no view is changed here.
        EventHandler.getInstance().sendGoBack();
    }
}
