package com.orange.otvp;

import android.view.View;

import com.orange.owtves.R;

final class AboutScrollerClickListener implements View.OnClickListener
{
    final AboutContainer container;

    AboutScrollerClickListener( AboutContainer owner )
    {
        container = owner;
    }

    @Override
    public final void onClick( View view )
    {
        // On phones this swaps back from the second scroller to the first; tablets send a go-back
        // instead.
        if ( !DeviceUtils.isTablet( container.getContext() ))
        {
            container.findViewById( R.id.about_view_scroller ).setVisibility( View.VISIBLE );
            container.findViewById( R.id.about_view_scroller2 ).setVisibility( View.GONE );
        }
        else
        {
            EventHandler.getInstance().sendGoBack();
        }
    }
}
