/*
 * On click, writes a subscription log line and asks the fragment to show its redirection dialog,
 * exactly as ExternalButtonTapListener does.
 */
package com.orange.otvp;

import android.view.View;

import com.orange.otvp.log.LogUtil;

final class ExternalButtonClickListener implements android.view.View.OnClickListener {
    ExternalButtonClickListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        LogUtil.logSubscription("External button clicked");
        fragment.showRedirectionDialog();
    }

    final PlaybackFragment fragment;
}
