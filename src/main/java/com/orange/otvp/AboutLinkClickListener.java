/*
 * Handles a tap on the about screen's legal link by swapping views and announcing a new title. The
 * first scroller is hidden and the second is shown. The legal-mentions string is then sent as the
 * title through the shared EventHandler.
 */
package com.orange.otvp;

import android.view.View;

import com.orange.owtves.R;

final class AboutLinkClickListener implements View.OnClickListener {
    final AboutContainer container;

    AboutLinkClickListener(final AboutContainer c) {
        super();
        container = c;
    }

    @Override
	public final void onClick(final View arg0) {
		// Change visibility of the container
		container.findViewById(R.id.about_view_scroller).setVisibility(View.GONE);
		container.findViewById(R.id.about_view_scroller2).setVisibility(View.VISIBLE);
        EventHandler.getInstance().sendTitle(
				container.getContext().getApplicationContext().getString(
						R.string.str_rwd_legal_mentions));			
	}
}
