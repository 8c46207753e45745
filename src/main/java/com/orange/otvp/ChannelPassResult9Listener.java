/*
 * Ends the parent control activity with result code 9 and returns its current channelId under
 * channel_id_pass, the same result PinExitListener produces.
 */
package com.orange.otvp;

import android.content.Intent;
import android.view.View;

final class ChannelPassResult9Listener implements View.OnClickListener {
    final ParentControlActivity activity;

    ChannelPassResult9Listener(ParentControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("channel_id_pass", this.activity.channelId);
        this.activity.setResult(9, intent);
        this.activity.finish();
    }
}
