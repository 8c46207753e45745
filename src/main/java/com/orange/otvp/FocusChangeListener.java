/*
 * Receives focus changes for a view and ignores them; this listener never reads the stored
 * fragment.
 */
package com.orange.otvp;

import android.view.View;

final class FocusChangeListener implements android.view.View.OnFocusChangeListener {
    FocusChangeListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onFocusChange(View view, boolean flag) {
    }

    final PlaybackFragment fragment;
}
