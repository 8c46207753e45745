/*
 * Finishes the playback header's hide animation: when the animation ends, the header's animation
 * is cleared and the header is hidden, while start and repeat do nothing.
 */
package com.orange.otvp;

import android.view.View;
import android.view.animation.Animation;

final class BannerHideAnimationListener implements Animation.AnimationListener {
	BannerHideAnimationListener(PlaybackFragment videofragment) {
		fragment = videofragment;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// A null header is skipped, so the end callback never touches a missing view.
		if (fragment.playbackHeaderOverlay != null) {
			fragment.playbackHeaderOverlay.clearAnimation();
			// INVISIBLE, not GONE, keeps the header's layout space after it hides.
			fragment.playbackHeaderOverlay.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	final PlaybackFragment fragment;
}
