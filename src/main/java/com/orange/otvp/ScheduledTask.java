/*
 * Runs a TaskCallback on its own Timer, either periodically or once right away, and prints
 * callback exceptions only when logging is enabled. cancel clears the callback, stops the timer
 * and marks the task, after which scheduleOnce does nothing.
 */
package com.orange.otvp;

import java.util.Timer;
import java.util.TimerTask;

public final class ScheduledTask extends TimerTask {
	private TaskCallback callback;
	private Timer timer;

	private boolean cancelled;

	private boolean once;
	
	/**
	 * A TimerTask can be scheduled only once, so each instance serves a single schedule call.
	 */
	public final void schedulePeriodic(TaskCallback callback, long delay,
			long interval) {
		timer = new Timer();

		this.callback = callback;
		timer.schedule(this, delay, interval);
	}

	public final void scheduleOnce(TaskCallback callback) {
		this.callback = callback;

		if(!cancelled) {
			timer = new Timer();
			once = true;
			timer.schedule(this, 0);
		}

	}

	@Override
	public final boolean cancel() {
		callback = null;

		if (timer != null)
			timer.cancel();
		
		super.cancel();

		cancelled = true;
		return true;
	}

	@Override
	public final void run() {
		if (callback != null)
			try {
				callback.call();
			} catch (Exception e) {
				if( AppPreferences.getInstance().isLoggingEnabled() )
					e.printStackTrace();
			}
		if (once)
			timer.cancel();
	}
}
