/*
 * Stops the player, returns result code 7 with the visible channel id, stores that id as the
 * application's TVOD channel and finishes the activity.
 */
package com.orange.otvp;

import android.content.Intent;
import android.view.View;

import com.orange.otvp.log.LogUtil;

final class VodButtonClickListener implements android.view.View.OnClickListener {
    VodButtonClickListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        LogUtil.logVerbose("VideoFragment", "VOD button clicked");
        fragment.player.setState(PlayerState.STOPPING);
        Intent intent = new Intent();
        intent.putExtra("chaineId", PlaybackFragment.visibleChannelId);
        fragment.activity.setResult(7, intent);
        // visibleChannelId is a static string that must parse as an int. The id is stored before
        // finish(), so it is already set when the activity closes.
        OTVPApplication.getInstance().setTvodChannelId(Integer.parseInt(PlaybackFragment.visibleChannelId));
        fragment.activity.finish();
    }

    final PlaybackFragment fragment;
}
