/*
 * Logs the external-button click to the subscription log, then has the playback fragment show its
 * redirection dialog, the same as ExternalButtonClickListener.
 */
package com.orange.otvp;

import android.view.View;

import com.orange.otvp.log.LogUtil;

final class ExternalButtonTapListener implements android.view.View.OnClickListener {
    ExternalButtonTapListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        LogUtil.logSubscription("External button clicked");
        fragment.showRedirectionDialog();
    }

    final PlaybackFragment fragment;
}
