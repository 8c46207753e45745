/*
 * Leaves the PIN screen with result code 9 and the activity's channelId under channel_id_pass,
 * matching ChannelPassResult9Listener.
 */
package com.orange.otvp;

import android.content.Intent;
import android.view.View;

final class PinExitListener implements View.OnClickListener {
    final ParentControlActivity activity;

    PinExitListener(ParentControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent=new Intent();
        intent.putExtra("channel_id_pass", this.activity.channelId);
        this.activity.setResult(9, intent);
        this.activity.finish();
    }
}
