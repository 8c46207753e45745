/*
 * Feeds GestureDetector callbacks into the container. Down, fling and scroll events go to the
 * container's matching handle methods, and their boolean results go back to the detector as
 * "consumed". Long press keeps the default behaviour. The listener holds no state of its own
 * beyond the container reference.
 */
package com.orange.otvp.epg;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * This class is responsible for handling swipe and touch/tap events, as well as scrolling triggered by the user dragging a finger.
 */
final class ContainerGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final Container container;

    ContainerGestureListener(final Container container) {
        super();
        this.container = container;
    }

    @Override
    public final void onLongPress(final MotionEvent e) {
        super.onLongPress(e);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final boolean onDown(final MotionEvent e) {
        // The container decides whether the down event is consumed; this listener adds no logic of
        // its own.
        return container.handleDown(e);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        return container.handleFling(e1, e2, velocityX, velocityY);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // Following the Android contract, distanceX/distanceY are the movement since the previous
        // scroll callback, not since e1.
        return container.handleScroll(e1, e2, distanceX, distanceY);

    }
}
