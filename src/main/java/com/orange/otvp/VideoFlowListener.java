package com.orange.otvp;

import android.content.Intent;
import android.view.SurfaceView;

/**
 * The {@code VideoFlowListener} interface provides a callback mechanism used to capture the
 * {@link VideoFlow} events.
 */
interface VideoFlowListener {

	/**
	 * Callback fired by the {@link VideoFlow} instances when they change their state.
	 * 
	 * @param newState
	 *            the {@link VideoFlow} current state after change.
	 * @param oldState
	 *            the {@link VideoFlow} previous state before change.
	 */
	void onStateChanged(PlayerState newState, PlayerState oldState);

	/**
	 * Callback fired by the {@link VideoFlow} instances when the video size changes.
	 */
	void onVideoSizeChanged();

	/**
	 * Callback fired by the {@link VideoFlow} instances when the surface view is ready for being used.
	 * 
	 * @param videoView
	 *            the {@link SurfaceView} 
	 */
	void onSurfaceReady(SurfaceView videoView);
	
	void onResult(int requestCode, Intent data);

    void onBufferingProgress(int percent);
}
