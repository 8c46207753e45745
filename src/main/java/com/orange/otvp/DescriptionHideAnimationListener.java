package com.orange.otvp;

import android.view.View;
import android.view.animation.Animation;

final class DescriptionHideAnimationListener implements Animation.AnimationListener {
	DescriptionHideAnimationListener(PlaybackFragment videofragment) {
		fragment = videofragment;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		if (fragment.epgDescriptionText != null) {
			fragment.epgDescriptionText.clearAnimation();
			// GONE is set only after the hide animation ends, so the animation stays visible
			// while it runs.
			fragment.epgDescriptionText.setVisibility(View.GONE);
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
