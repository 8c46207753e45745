package com.orange.otvp;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The class ContainerGestureListener sends a go-back on single and double taps
 * in the about container.
 */
final class ContainerGestureListener extends GestureDetector.SimpleOnGestureListener
{
    
    final AboutContainer container;
	
    ContainerGestureListener(AboutContainer container) {
        this.container = container;
	}
	
    /**
     * A double tap does not also fire onSingleTapConfirmed, so each gesture sends exactly one
     * go-back. Both taps are consumed.
     */
    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        EventHandler.getInstance().sendGoBack();
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        EventHandler.getInstance().sendGoBack();
        return true;
    }
}
