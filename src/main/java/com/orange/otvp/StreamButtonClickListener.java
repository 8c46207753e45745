/*
 * On click, logs the player's stream-button URL to the subscription log and has the fragment
 * restart its connection. The URL is only logged here, not passed on.
 */
package com.orange.otvp;

import android.view.View;

import com.orange.otvp.log.LogUtil;

final class StreamButtonClickListener implements android.view.View.OnClickListener {
    StreamButtonClickListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        LogUtil.logSubscription((new StringBuilder("Stream button clicked, stream URL=")).append(fragment.player.getStreamButtonUrl()).toString());
        fragment.restartConnection();
    }

    final PlaybackFragment fragment;
}
