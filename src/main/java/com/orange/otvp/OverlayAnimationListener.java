package com.orange.otvp;

import android.view.View;
import android.view.animation.Animation;

final class OverlayAnimationListener implements Animation.AnimationListener {
	OverlayAnimationListener(PlaybackFragment videofragment) {
		fragment = videofragment;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// Clearing the animation once it ends leaves the overlay at its laid-out position.
		fragment.overlayGroup.clearAnimation();
		// An error code of 1 scrolls the error text back to its origin.
		if (fragment.player.getErrorCode() == 1)
			fragment.videoErrorTextHideable.scrollTo(0, 0);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		// Views become VISIBLE as the show starts. Block 1 shows only when neither
		// epgUnavailable nor showsEpgText is set.
		if (fragment.channelCarouselLayout != null)
			fragment.channelCarouselLayout.setVisibility(View.VISIBLE);
		if (!fragment.epgUnavailable && !fragment.showsEpgText)
			fragment.liveOverlayBlock1.setVisibility(View.VISIBLE);
		fragment.liveOverlayBlock2.setVisibility(View.VISIBLE);
	}

	final PlaybackFragment fragment;
}
