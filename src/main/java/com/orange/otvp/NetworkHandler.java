/*
 * Checks the current network against the player state whenever a message arrives. Losing the
 * connection during an active stream stops playback and closes the activity, and regaining it
 * after an error starts connecting again. The message content is never read; everything comes from
 * the fragment's playerEvents and player.
 */
package com.orange.otvp;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.orange.otvp.log.LogUtil;

final class NetworkHandler extends Handler {
    private NetworkHandler(PlaybackFragment videofragment) {
        this.fragment = videofragment;
    }

    @Override
    public final void handleMessage(Message message) {
        NetworkInfo networkinfo = fragment.playerEvents.getActiveNetwork();
        // With no active network info, nothing is done, not even the reconnect check below.
        if (networkinfo != null) {
            LogUtil.logDebug("VideoFragment", (new StringBuilder("NetworkHandler IN status:")).append(networkinfo.getState().toString()).append(" playbackstate:").append(fragment.player.getState().toString()).toString());
            // Losing the connection while CONNECTING, BUFFERING or in PLAYBACK stops playback. The
            // activity then closes with RESULT_OK and the channel id.
            if (fragment.playerEvents.getState() == ConnectionState.NOT_CONNECTED && (fragment.player.getState() == PlayerState.PLAYBACK || fragment.player.getState() == PlayerState.BUFFERING || fragment.player.getState() == PlayerState.CONNECTING)) {
                LogUtil.logDebug("VideoFragment", "NetworkHandler keycode back");
                // STOPPING is set before finish() so the player halts before the activity closes.
                fragment.player.setState(PlayerState.STOPPING);
                Intent intent = new Intent();
                intent.putExtra("chaineId", fragment.player.getChannelId());
                fragment.activity.setResult(Activity.RESULT_OK, intent);
                fragment.activity.finish();
            }
            // Reconnecting needs CONNECTED, an ERROR state, and an APN label that is absent or
            // does not contain "mms" in any case. For example, the label "MyMMS" lowers to "mymms"
            // and blocks the retry.
            ValueHolder valueholder = ApnLookup.getCurrentApn(fragment.appContext);
            if (fragment.playerEvents.getState() == ConnectionState.CONNECTED && fragment.player.getState() == PlayerState.ERROR && (valueholder == null || valueholder.neutralLabel == null || !valueholder.neutralLabel.toLowerCase().contains("mms")))
                fragment.player.setState(PlayerState.CONNECTING);
        }
    }

    /**
     * Package-visible constructor that ignores the byte and forwards to the private one.
     */
    NetworkHandler(PlaybackFragment videofragment, byte byte0) {
        this(videofragment);
    }

    final PlaybackFragment fragment;
}
