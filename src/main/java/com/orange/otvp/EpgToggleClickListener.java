/*
 * Each click flips the EPG panel: HIDDEN becomes EXPANDED, and any other value, null included,
 * becomes HIDDEN. The change goes through setEpgState rather than by assigning the field directly.
 */
package com.orange.otvp;

import android.view.View;

import com.orange.otvp.log.LogUtil;

final class EpgToggleClickListener implements android.view.View.OnClickListener {
    EpgToggleClickListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        LogUtil.logVerbose("VideoFragment", "EPG Toggle button clicked");
        if (fragment.epgState == EpgState.HIDDEN)
            fragment.setEpgState(EpgState.EXPANDED);
        else
            fragment.setEpgState(EpgState.HIDDEN);
    }

    final PlaybackFragment fragment;
}
