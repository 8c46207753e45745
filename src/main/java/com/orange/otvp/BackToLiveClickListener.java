package com.orange.otvp;

import android.view.View;

final class BackToLiveClickListener implements android.view.View.OnClickListener {
    BackToLiveClickListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        // The player and the fragment switch to live, the overlay is rebuilt, the TVOD channel
        // plays live and the channel view is redrawn. (showSettingsDialog would open the volume/brightness
        // dialog: message 12.)
        fragment.player.setLiveResourceType();
        fragment.resourceType = 0;
        fragment.setupOverlay("", "");
        ((ChannelCarousel)fragment.channelCarousel).markSuppressed();
        fragment.loadChannel(fragment.tvodChannelId, "");
        fragment.refreshChannelView();
    }

    final PlaybackFragment fragment;
}
