package com.orange.otvp;

/**
 *  The Class PlayerReleaseThread is used to release the resources used by the MediaPlayer.
 */
final class PlayerReleaseThread extends Thread {
	
	final VideoFlow videoFlow;

	PlayerReleaseThread(VideoFlow videoFlow) {
		this.videoFlow = videoFlow;
	}

	@Override
	public final void run() {
		// Runs apart from the caller. The shared field is nulled after release so later checks
		// skip the player.
		if (videoFlow.mediaPlayer != null) {
			videoFlow.mediaPlayer.release();
			videoFlow.mediaPlayer = null;
		}
	}
}
