/*
 * Restarts the overlay timer, then either toggles pause on a non-RTSP stream that has a play URL,
 * or moves the player's state through a stop or a reconnect.
 */
package com.orange.otvp;

import android.view.View;

final class PlayButtonClickListener implements android.view.View.OnClickListener {
    PlayButtonClickListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.resetOverlayTimer();
        // A non-RTSP stream with a play URL only toggles pause; every other case depends on the
        // current state.
        if (!fragment.player.isRtspStream() && fragment.player.hasPlayUrl()) {
            fragment.player.togglePause();
        } else if (fragment.player.getState() == PlayerState.CONNECTING || fragment.player.getState() == PlayerState.BUFFERING || fragment.player.getState() == PlayerState.PLAYBACK) {
            // An active stream is stopped by setting STOPPING and then NULL, in that order.
            fragment.player.setState(PlayerState.STOPPING);
            fragment.player.setState(PlayerState.NULL);
        } else if (fragment.player.getState() == PlayerState.STOPPING || fragment.player.getState() == PlayerState.TVODSTOPPING) {
            fragment.player.setState(PlayerState.NULL);
            fragment.player.setState(PlayerState.CONNECTING);
        } else if (fragment.player.getState() == PlayerState.NULL || fragment.player.getState() == PlayerState.ERROR || fragment.player.getState() == PlayerState.TIMEOUT) {
            fragment.player.setState(PlayerState.CONNECTING);
        }
    }

    final PlaybackFragment fragment;
}
