/*
 * EpisodesDialogController posts this when a detail result has any state other than 0 or 15. It
 * hides the loading layout and stops its spinner animation. It then shows the error layout inside
 * the dialog content.
 */
package com.orange.otvp;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.orange.owtves.R;

final class ShowEpisodeErrorRunnable implements Runnable {
    final EpisodesDialogController owner;

    ShowEpisodeErrorRunnable(final EpisodesDialogController o) {
        super();
        owner = o;
    }

    @Override
	public final void run() {
		// Stop loading animation
		owner.loadingLayout.setVisibility(View.INVISIBLE);
		final ImageView loadingImageView = (ImageView) owner.loadingLayout
				.findViewById(R.id.loading_progress_bar);
		final AnimationDrawable frameAnimation = (AnimationDrawable) loadingImageView
				.getBackground();
		// The background is null when no animation was set, so stop is skipped in that case.
		if (frameAnimation != null) {
			frameAnimation.stop();
		}
		// Display error
		final View errorLayout = owner.contentView
				.findViewById(R.id.tvod_error_layout);
		errorLayout.setVisibility(View.VISIBLE);
	}
}
