package com.orange.otvp;

import android.view.animation.Animation;

final class OverlayHideAnimationListener implements Animation.AnimationListener {
	OverlayHideAnimationListener(PlaybackFragment videofragment) {
		fragment = videofragment;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		fragment.overlayGroup.clearAnimation();
		// When the hide animation ends, the carousel and both overlay blocks become GONE (8); a
		// null carousel is skipped.
		if (fragment.channelCarouselLayout != null)
			fragment.channelCarouselLayout.setVisibility(8);
		fragment.liveOverlayBlock1.setVisibility(8);
		fragment.liveOverlayBlock2.setVisibility(8);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	final PlaybackFragment fragment;
}
