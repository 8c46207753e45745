/*
 * Restarts the overlay timer, then selects the fragment's previous part, as a right-to-left fling
 * does outside live mode.
 */
package com.orange.otvp;

import android.view.View;

final class PrevChannelClickListener implements android.view.View.OnClickListener {
    PrevChannelClickListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.resetOverlayTimer();
        fragment.selectPreviousPart();
    }

    final PlaybackFragment fragment;
}
