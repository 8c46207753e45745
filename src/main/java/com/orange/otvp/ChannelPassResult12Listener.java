/*
 * On click, ends the parent control activity with result code 12 and hands its channelId back to
 * the caller in the channel_id_pass extra.
 */
package com.orange.otvp;

import android.content.Intent;
import android.view.View;

final class ChannelPassResult12Listener implements View.OnClickListener {
    final ParentControlActivity activity;

    ChannelPassResult12Listener(ParentControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("channel_id_pass", this.activity.channelId);
        this.activity.setResult(12, intent);
        this.activity.finish();
    }
}
