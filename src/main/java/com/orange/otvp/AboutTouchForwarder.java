package com.orange.otvp;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards each touch on its view to the container's shared gesture detector and returns whether
 * the detector consumed the event.
 */
final class AboutTouchForwarder implements View.OnTouchListener
{
    final AboutContainer container;

    AboutTouchForwarder( AboutContainer owner )
    {
        container = owner;
    }

    @Override
    public final boolean onTouch( View view, MotionEvent event )
    {
        return container.gestureDetector.onTouchEvent( event );
    }
}
