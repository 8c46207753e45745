/*
 * Restarts the fragment's overlay timer on each touch of the controls, and returns false so the
 * touch still reaches the view's own handling.
 */
package com.orange.otvp;

import android.view.MotionEvent;
import android.view.View;

final class ControlsTouchListener implements android.view.View.OnTouchListener {
    ControlsTouchListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        fragment.resetOverlayTimer();
        return false;
    }

    final PlaybackFragment fragment;
}
