package com.orange.otvp;

import android.view.View;
import android.view.animation.Animation;

final class DescriptionShowAnimationListener implements Animation.AnimationListener {
	DescriptionShowAnimationListener(PlaybackFragment videofragment) {
		fragment = videofragment;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		if (fragment.epgDescriptionText != null)
			fragment.epgDescriptionText.clearAnimation();
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		// The description becomes VISIBLE as the animation starts. A null view is skipped here
		// and at the end.
		if (fragment.epgDescriptionText != null)
			fragment.epgDescriptionText.setVisibility(View.VISIBLE);
	}

	final PlaybackFragment fragment;
}
