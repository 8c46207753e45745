package com.orange.otvp;

import com.orange.otvp.log.LogUtil;

final class AuthCheckCallback implements TaskCallback {

	final VideoFlow videoFlow;

	AuthCheckCallback(VideoFlow videoFlow) {
		this.videoFlow = videoFlow;
	}

	/**
	 * While isAuthenticationPending holds, this only sleeps 250 ms. Otherwise it cancels the timers
	 * and checks again: while authentication is pending, it reschedules itself every 250 ms; if
	 * not, it starts a StreamFetchThread with the current ids.
	 */
	@Override
	public final void call() {
		// check if authentication is still pending
		if (WifiNetworkHandler.isAuthenticationPending(videoFlow.context)) {
			try {
				// ...if yes, wait before making a new check
				Thread.sleep(250L);
			} catch (InterruptedException e) {}
		} else {
			// log the flag for debug
			LogUtil.logVerbose(VideoFlow.TAG, "authentication check ok call getPlaybackUrl");
			// cancel the timers
			videoFlow.cancelTimers();
			// ...and perform once more check
			if (WifiNetworkHandler.isAuthenticationPending(videoFlow.context)) {
				// create the authentication check timer
				videoFlow.statusTimer = new ScheduledTask();
				videoFlow.statusTimer.schedulePeriodic(videoFlow.authCallback, 250L,
						250L);
			} else {
				// ...otherwise fetch the link from the server
				new StreamFetchThread(videoFlow, videoFlow.channelId, videoFlow.tvodChannelId, videoFlow.tvodItemId, videoFlow.partIndex, 
						videoFlow.passSubscribeUrl, videoFlow.resourceType, videoFlow.streamButtonUrl).start();
			}
		}
	}
}
