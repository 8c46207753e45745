package com.orange.otvp;

import android.view.View;

final class AboutCloseClickListener implements View.OnClickListener
{
    final AboutContainer container;

    AboutCloseClickListener( AboutContainer owner )
    {
        container = owner;
    }

    @Override
    public final void onClick( View view )
    {
        // Close sends the same go-back as refresh and nothing else.
        EventHandler.getInstance().sendGoBack();
    }
}
