/*
 * showDialog posts this right after showing the dialog. It makes the loading layout visible and
 * starts the spinner frame animation on its progress image.
 */
package com.orange.otvp;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.orange.owtves.R;

final class ShowLoadingRunnable implements Runnable {
    final EpisodesDialogController owner;

    ShowLoadingRunnable(final EpisodesDialogController o) {
        super();
        owner = o;
    }

    @Override
	public final void run() {
		owner.loadingLayout.setVisibility(View.VISIBLE);
		// Start the loading animation
		final ImageView loadingImageView = (ImageView) owner.loadingLayout
				.findViewById(R.id.loading_progress_bar);
		loadingImageView.setBackgroundResource(R.anim.spinner_animation);
		final AnimationDrawable frameAnimation = (AnimationDrawable) loadingImageView
				.getBackground();
		// Unlike the stop calls in the result runnables, start is not null-checked, because the
		// background was just set above.
		frameAnimation.start();
	}
}
