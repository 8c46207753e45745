package com.orange.otvp;

import android.view.View;

final class RefreshClickListener2 implements android.view.View.OnClickListener {
    RefreshClickListener2(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        // hideDialogs posts message 12 (the volume/brightness dialog). Then the player and the
        // fragment switch to live, the overlay is rebuilt, the TVOD channel plays live and the
        // channel view is redrawn.
        fragment.hideDialogs();
        fragment.player.setLiveResourceType();
        fragment.resourceType = 0;
        fragment.setupOverlay("", "");
        ((ChannelCarousel)fragment.channelCarousel).markSuppressed();
        fragment.loadChannel(fragment.tvodChannelId, "");
        fragment.refreshChannelView();
    }

    final PlaybackFragment fragment;
}
