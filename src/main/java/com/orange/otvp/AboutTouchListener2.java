package com.orange.otvp;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards each touch on its view to the container's shared gesture detector and returns whether
 * the detector consumed the event.
 */
final class AboutTouchListener2 implements View.OnTouchListener
{
    final AboutContainer container;

    AboutTouchListener2( AboutContainer owner )
    {
        container = owner;
    }

    @Override
    public final boolean onTouch( View view, MotionEvent event )
    {
        return container.gestureDetector.onTouchEvent( event );
    }
}
