/*
 * Routes every touch on the view it is attached to into the container's gesture detector, and
 * reports the event as consumed exactly when that detector does.
 */
package com.orange.otvp;

import android.view.MotionEvent;
import android.view.View;

final class AboutTouchListener implements android.view.View.OnTouchListener {
    AboutTouchListener(AboutContainer aboutcontainer) {
        container = aboutcontainer;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        return container.gestureDetector.onTouchEvent(motionevent);
    }

    final AboutContainer container;
}
