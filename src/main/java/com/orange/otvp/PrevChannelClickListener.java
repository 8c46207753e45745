package com.orange.otvp;

import android.view.View;

final class PrevChannelClickListener implements android.view.View.OnClickListener {
    PrevChannelClickListener(VideoFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        // Resets the overlay timer, then switches to the previous channel.
        fragment.resetOverlayTimer();
        fragment.selectPreviousChannel();
    }

    final VideoFragment fragment;
}
