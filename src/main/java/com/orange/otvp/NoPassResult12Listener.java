/*
 * Ends the parent control activity with result code 12 but, unlike ChannelPassResult12Listener,
 * returns an intent without any channel extra.
 */
package com.orange.otvp;

import android.content.Intent;
import android.view.View;

final class NoPassResult12Listener implements View.OnClickListener {
    final ParentControlActivity activity;

    NoPassResult12Listener(ParentControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent();
        this.activity.setResult(12, intent);
        this.activity.finish();
    }
}
