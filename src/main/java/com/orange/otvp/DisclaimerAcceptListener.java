/*
 * Accepting ends the parent control activity with result code 8, so the caller can tell it apart
 * from codes 9 and 12, and returns channelId under channel_id_pass.
 */
package com.orange.otvp;

import android.content.Intent;
import android.view.View;

final class DisclaimerAcceptListener implements View.OnClickListener {
    final ParentControlActivity activity;

    DisclaimerAcceptListener(ParentControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent=new Intent();
        intent.putExtra("channel_id_pass", this.activity.channelId);
        this.activity.setResult(8, intent);
        this.activity.finish();
    }
}
