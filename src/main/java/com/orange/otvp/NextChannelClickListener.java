/*
 * Restarts the overlay timer, then selects the fragment's next part, as a left-to-right fling does
 * outside live mode.
 */
package com.orange.otvp;

import android.view.View;

final class NextChannelClickListener implements android.view.View.OnClickListener {
    NextChannelClickListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.resetOverlayTimer();
        fragment.selectNextPart();
    }

    final PlaybackFragment fragment;
}
