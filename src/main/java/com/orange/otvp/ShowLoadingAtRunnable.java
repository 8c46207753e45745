/*
 * showAnchoredDialog posts this right after showing the dialog. It makes the loading layout
 * visible and starts a spinner frame animation on the progress image. The result runnables later
 * stop that animation.
 */
package com.orange.otvp;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.orange.owtves.R;

final class ShowLoadingAtRunnable implements Runnable {
    final EpisodesDialogController owner;

    ShowLoadingAtRunnable(final EpisodesDialogController o) {
        super();
        owner = o;
    }

    @Override
	public final void run() {
		owner.loadingLayout.setVisibility(View.VISIBLE);
		// Start the loading animation
		final ImageView loadingImageView = (ImageView) owner.loadingLayout
				.findViewById(R.id.loading_progress_bar);
		// The background must be set from the spinner animation before it is read back. The cast
		// to AnimationDrawable and the start call depend on this order.
		loadingImageView.setBackgroundResource(R.anim.spinner_animation);
		final AnimationDrawable frameAnimation = (AnimationDrawable) loadingImageView
				.getBackground();
		frameAnimation.start();
	}
}
