/*
 * EpisodesDialogController posts this when a detail result has state 0 or 15. It hides the loading
 * layout, stops its spinner and rebuilds the episode list through the adapter.
 */
package com.orange.otvp;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.orange.owtves.R;

final class ShowEpisodesRunnable implements Runnable {
    final EpisodesDialogController owner;

    ShowEpisodesRunnable(final EpisodesDialogController o) {
        super();
        owner = o;
    }

    @Override
	public final void run() {
		// Stop the loading animation
		owner.loadingLayout.setVisibility(View.INVISIBLE);
		final ImageView loadingImageView = (ImageView) owner.loadingLayout
				.findViewById(R.id.loading_progress_bar);
		final AnimationDrawable frameAnimation = (AnimationDrawable) loadingImageView
				.getBackground();
		if (frameAnimation != null) {
			frameAnimation.stop();
		}
		// The adapter is set in showDialog or showAnchoredDialog, so one of them must run before
		// any result arrives.
		owner.adapter.refresh();
	}
}
