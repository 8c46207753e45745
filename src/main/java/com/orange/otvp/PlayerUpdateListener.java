/*
 * On task completion, hands a PlayerUpdateRunnable to the UI thread to refresh TVOD progress and
 * the current part.
 */
package com.orange.otvp;

final class PlayerUpdateListener implements TaskCallback {
    PlayerUpdateListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void call() {
        fragment.activity.runOnUiThread(new PlayerUpdateRunnable(this));
    }

    final PlaybackFragment fragment;
}
