/*
 * Each click restarts the overlay timer, then swaps the scale mode between NORMAL and MOVIE, but
 * only while the player is in PLAYBACK. Unlike a double tap, it skips the aspect checks.
 */
package com.orange.otvp;

import android.view.View;

final class ModeToggleClickListener implements android.view.View.OnClickListener {
    ModeToggleClickListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.resetOverlayTimer();
        if (fragment.player.getState() == PlayerState.PLAYBACK) {
            if (fragment.displayMode == ScaleMode.NORMAL)
                fragment.setDisplayMode(ScaleMode.MOVIE);
            else
                fragment.setDisplayMode(ScaleMode.NORMAL);
        }
    }

    final PlaybackFragment fragment;
}
