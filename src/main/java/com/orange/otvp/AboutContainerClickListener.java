package com.orange.otvp;

import android.view.View;

final class AboutContainerClickListener implements View.OnClickListener {
    final AboutContainer container;

    AboutContainerClickListener(AboutContainer container) {
        this.container = container;
    }

    @Override
    public final void onClick(View view) {
        // Any click on the about container sends a go-back event.
        EventHandler.getInstance().sendGoBack();
    }
}
