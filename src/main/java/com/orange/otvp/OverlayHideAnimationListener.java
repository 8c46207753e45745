package com.orange.otvp;

import android.view.View;
import android.view.animation.Animation;

final class OverlayHideAnimationListener implements Animation.AnimationListener {
	OverlayHideAnimationListener(PlaybackFragment videofragment) {
		fragment = videofragment;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		fragment.overlayGroup.clearAnimation();
		// When the hide animation ends, the carousel and both overlay blocks become GONE; a
		// null carousel is skipped.
		if (fragment.channelCarouselLayout != null)
			fragment.channelCarouselLayout.setVisibility(View.GONE);
		fragment.liveOverlayBlock1.setVisibility(View.GONE);
		fragment.liveOverlayBlock2.setVisibility(View.GONE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	final PlaybackFragment fragment;
}
