/*
 * Turns gestures on the playback view into player actions. A double tap toggles the scale mode,
 * and a confirmed single tap toggles the overlay. A horizontal fling steps the channel carousel in
 * live mode (resourceType 0) or the part otherwise. Before stepping, a fling toggles the overlay
 * if the layout mode is NORMAL.
 */
package com.orange.otvp;

import android.view.MotionEvent;

import com.orange.otvp.log.LogUtil;

final class GestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
	GestureListener(PlaybackFragment videofragment) {
		fragment = videofragment;
	}

	@Override
	public final boolean onDoubleTap(MotionEvent motionevent) {
		LogUtil.logVerbose("VideoFragment", "onDoubleTap");
		// The scale mode switches only during PLAYBACK, when the video aspect does not match and
		// the display is not 4:3. The tap is consumed either way.
		if (fragment.player.getState() == PlayerState.PLAYBACK)
			if (!fragment.isVideoAspectMatching() && !fragment.isFourByThreeDisplay())
				if (fragment.displayMode == ScaleMode.NORMAL)
					fragment.setDisplayMode(ScaleMode.MOVIE);
				else
					fragment.setDisplayMode(ScaleMode.NORMAL);
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1) {
		// The two branches share the same swipe thresholds and differ only in what a swipe does.
		if (fragment.resourceType == 0) {
			float f2 = Math.abs(motionevent.getX() - motionevent1.getX());
			float f3 = Math.abs(motionevent.getY() - motionevent1.getY());
			float f4 = Math.abs(f);
			if (Float.compare(f2, f3) > 0) {
				// A swipe counts when it covers more than 60 px at over 100 px/s, or more than 20
				// px at over 200 px/s. For example, a 30 px swipe needs a horizontal speed above
				// 200. A swipe from right to left (start X larger) moves the carousel by +1.
				if (motionevent.getX() - motionevent1.getX() > 60F && f4 > 100F || motionevent.getX() - motionevent1.getX() > 20F && f4 > 200F) {
					if (fragment.overlayState == LayoutMode.NORMAL)
						fragment.toggleOverlay();
					((ChannelCarousel) fragment.channelCarousel).moveSelection(1);
					fragment.updateCarouselChannel();
				} else if (motionevent1.getX() - motionevent.getX() > 60F && f4 > 100F || motionevent1.getX() - motionevent.getX() > 20F && f4 > 200F) {
					if (fragment.overlayState == LayoutMode.NORMAL)
						fragment.toggleOverlay();
					((ChannelCarousel) fragment.channelCarousel).moveSelection(-1);
					fragment.updateCarouselChannel();
				}
				// In live mode, every mostly horizontal fling is consumed and resets the overlay
				// timer, even one too short to move the carousel.
				fragment.resetOverlayTimer();
				return true;
			}
		} else {
			float f5 = Math.abs(motionevent.getX() - motionevent1.getX());
			float f6 = Math.abs(motionevent.getY() - motionevent1.getY());
			float f7 = Math.abs(f);
			if (Float.compare(f5, f6) > 0) {
				// Outside live mode, a right-to-left swipe selects the previous part and a
				// left-to-right one the next part, and the overlay timer is not reset.
				if (motionevent.getX() - motionevent1.getX() > 60F && f7 > 100F || motionevent.getX() - motionevent1.getX() > 20F && f7 > 200F) {
					if (fragment.overlayState == LayoutMode.NORMAL)
						fragment.toggleOverlay();
					fragment.selectPreviousPart();
				} else if (motionevent1.getX() - motionevent.getX() > 60F && f7 > 100F || motionevent1.getX() - motionevent.getX() > 20F && f7 > 200F) {
					if (fragment.overlayState == LayoutMode.NORMAL)
						fragment.toggleOverlay();
					fragment.selectNextPart();
				}
				return true;
			}
		}
		// A fling whose X distance does not exceed its Y distance falls through and returns false.
		return false;
	}

	@Override
	public final boolean onSingleTapConfirmed(MotionEvent motionevent) {
		LogUtil.logVerbose("VideoFragment", "onSingleTapConfirmed");
		fragment.toggleOverlay();
		return true;
	}

	final PlaybackFragment fragment;
}
