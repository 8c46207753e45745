/*
 * Keeps VideoFlow's surfaceReady flag in step with the SurfaceHolder lifecycle. When a surface is
 * created while the player is CONNECTING, it queues message 2 on VideoFlow's handler so the
 * connection can go on with the new surface.
 */
package com.orange.otvp;

import android.view.SurfaceHolder;

import com.orange.otvp.log.LogUtil;

final class SurfaceStateCallback implements SurfaceHolder.Callback {
	
	final VideoFlow videoFlow;

	SurfaceStateCallback(VideoFlow videoFlow) {
		this.videoFlow = videoFlow;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		LogUtil.logDebug(VideoFlow.TAG, "### surfaceChanged: " + format + ", " + width + ", " + height);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		LogUtil.logDebug(VideoFlow.TAG, "### surfaceCreated");
		// Set before the state check, so the flag already reads true when the queued message is
		// handled.
		videoFlow.surfaceReady = true;
		// check if the media player is in CONNECTING state
		if (videoFlow.state.equals(PlayerState.CONNECTING)) {
			// notify the handler that the surface is ready
			videoFlow.handler.sendEmptyMessage(2);
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		LogUtil.logDebug(VideoFlow.TAG, "### surfaceDestroyed");
		videoFlow.surfaceReady = false;
	}
}
