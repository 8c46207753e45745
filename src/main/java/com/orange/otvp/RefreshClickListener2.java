package com.orange.otvp;

import android.view.View;

final class RefreshClickListener2 implements android.view.View.OnClickListener {
    RefreshClickListener2(VideoFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        // Clears dialogs, the resource type and the overlay text, then reloads the TVOD channel
        // and redraws the channel view.
        fragment.hideDialogs();
        fragment.player.resetResourceType();
        fragment.setupOverlay("", "");
        ((ChannelCarousel)fragment.channelCarousel).markSuppressed();
        fragment.loadChannel(fragment.tvodChannelId, "");
        fragment.refreshChannelView();
    }

    final VideoFragment fragment;
}
