package com.orange.otvp;

import android.view.View;

import com.orange.otvp.log.LogUtil;

final class ExternalButtonTapListener implements android.view.View.OnClickListener {
    ExternalButtonTapListener(VideoFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(View view) {
        // Logs the click, then lets the fragment launch the external button target.
        LogUtil.logSubscription("External button clicked");
        fragment.launchExternalButton();
    }

    final VideoFragment fragment;
}
