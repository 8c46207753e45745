/*
 * Cancels a drag when the user flings sideways over a row. A fling that starts on an item, is fast
 * horizontally and drifts little vertically makes the TouchInterceptor restore its items and drop
 * its drag view, and the fling is consumed.
 */
package com.orange.otvp;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Listener reacting to horizontal flings on the list.
 */
final class DragGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * List receiving the gestures.
     */
    final TouchInterceptor interceptor;

    /**
     * Creates the gesture listener.
     * 
     * @param touch List receiving the gestures.
     */
    DragGestureListener(TouchInterceptor touch) {
        interceptor = touch;
    }

    @Override
    public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, final float vX,
            final float vY) {
        boolean handle = false;

        final int startPosition = interceptor.pointToPosition((int) startEvent.getX(),
                (int) startEvent.getY());

        // A fling that starts outside every row is left unhandled.
        if (startPosition == ListView.INVALID_POSITION) {
            return false;
        }

        // For example, vX 150, a vertical drift of 200 and a horizontal travel of 130 pass every
        // check. A drift over 250 or a travel of 120 or less does not.
        if (Math.abs(vX) > 100 && !(Math.abs(startEvent.getY() - endEvent.getY()) > 250)) {
            // Right and left flings are handled the same way.
            if (endEvent.getX() - startEvent.getX() > 120) {
                TouchInterceptor.restoreItems(interceptor);
                TouchInterceptor.removeDragView(interceptor);
                handle = true;
            } else if (startEvent.getX() - endEvent.getX() > 120) {
                TouchInterceptor.restoreItems(interceptor);
                TouchInterceptor.removeDragView(interceptor);
                handle = true;
            }
        }

        return handle;
    }

}
