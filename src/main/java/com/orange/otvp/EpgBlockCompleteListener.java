/*
 * Task-completion callback that logs and then moves to the UI thread, where
 * EpgBlockCompleteRunnable decides whether to refresh the EPG block.
 */
package com.orange.otvp;

import com.orange.otvp.log.LogUtil;

final class EpgBlockCompleteListener implements TaskCallback {
    EpgBlockCompleteListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void call() {
        LogUtil.logVerbose("VideoFragment", "mEpgBlockUpdateListener onComplete called");
        fragment.activity.runOnUiThread(new EpgBlockCompleteRunnable(this));
    }

    final PlaybackFragment fragment;
}
