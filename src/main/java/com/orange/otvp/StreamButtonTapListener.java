/*
 * Logs the stream-button URL on click, then restarts the fragment's connection, the same as
 * StreamButtonClickListener.
 */
package com.orange.otvp;

import android.view.View;

import com.orange.otvp.log.LogUtil;

final class StreamButtonTapListener implements android.view.View.OnClickListener {
    StreamButtonTapListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        LogUtil.logSubscription((new StringBuilder("Stream button clicked, stream URL=")).append(fragment.player.getStreamButtonUrl()).toString());
        fragment.restartConnection();
    }

    final PlaybackFragment fragment;
}
