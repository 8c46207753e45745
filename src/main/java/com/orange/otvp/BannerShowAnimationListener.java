package com.orange.otvp;

import android.view.View;
import android.view.animation.Animation;

final class BannerShowAnimationListener implements Animation.AnimationListener {
	BannerShowAnimationListener(PlaybackFragment videofragment) {
		fragment = videofragment;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		if (fragment.playbackHeaderOverlay != null)
			fragment.playbackHeaderOverlay.clearAnimation();
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		// The header becomes VISIBLE at the start, and its animation is cleared at the end. A
		// null header is skipped.
		if (fragment.playbackHeaderOverlay != null)
			fragment.playbackHeaderOverlay.setVisibility(View.VISIBLE);
	}

	final PlaybackFragment fragment;
}
