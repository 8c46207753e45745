/*
 * Runs as a bound Android service that owns one background RequestThread, started as a daemon in
 * onCreate and shut down in onDestroy; clients reach the service through the binder built in the
 * constructor. Pause, resume, delayed reload and enqueue calls are handed on to that thread, and
 * the two onEvent overloads send each finished request back to its own callback, as onResult with
 * a bundle or onError with only a type.
 */
package com.orange.otvp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class EPGContentProvider extends Service implements ViewCallback, RequestListener {
	
	private volatile RequestThread updater;
	/**
	 * Built once per service instance and returned for every bind.
	 */
	private IBinder binder;


	public EPGContentProvider() {
		binder = new LocalBinder(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {	
		return binder;
	}

	@Override
	public void onCreate() {
		updater = new RequestThread(getApplication(), EPGContentProvider.this);
		updater.setDaemon(true);
		updater.start();
	}

	@Override
	public void onDestroy() {
		updater.shutdown();
		
		// The join loop only exits once join returns; an interruption re-interrupts the worker and
		// waits again, so onDestroy does not return while the thread is still alive.
		boolean joined = false;
		
		while (!joined) {
			try {
				updater.join();
				joined = true;
			} catch (InterruptedException e) {
				updater.interrupt();
			}
		}
		
		updater = null;
	}
	
	@Override
	public final void pauseRequests() {
		updater.pause();
	}
	
	@Override
	public final void resumeRequests() {
		updater.resumeProcessing();
	}
	
	@Override
	public final void reconnectAfter(int delayMillis) {
		updater.delayedReload(delayMillis);
	}

	@Override
	public final void enqueue(final Request l) {
		// updater is null after onDestroy, and requests enqueued then are dropped.
		if (updater != null) {
			updater.enqueue(l);
		}
	}

	@Override
	public final void onEvent(Request caller, int type, Bundle bundle) {
		if (caller != null) {
			if (caller.callback != null) {
				final ResultListener l = caller.callback;
				
				if (l != null) {
					l.onResult(type, bundle);
				}
			}
		}
	}

	@Override
	public final void onEvent(Request caller, int type) {
		
		if (caller.callback != null) {
			final ResultListener l = caller.callback;
			
			if (l != null) {
				l.onError(type);
			}
		}
	}

}
