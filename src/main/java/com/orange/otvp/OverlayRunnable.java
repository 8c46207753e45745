/*
 * When run, hides the overlay only if the overlay state is OVERLAY at that moment; otherwise it
 * does nothing.
 */
package com.orange.otvp;

final class OverlayRunnable implements Runnable {
    OverlayRunnable(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void run() {
        if (fragment.overlayState == LayoutMode.OVERLAY)
            fragment.hideOverlayIfShown();
    }

    final PlaybackFragment fragment;
}
