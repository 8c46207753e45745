/*
 * Carries one queued job for the worker thread: its type, its parameter Bundle and its listener.
 * It also holds an EpgCallback that the parser fills, and a volatile cancel flag that another
 * thread can set while the worker reads it.
 */
package com.orange.otvp;

import android.os.Bundle;

import com.orange.otvp.parser.EpgCallback;

public final class Request {
	public final RequestType requestType;
	public final Bundle params;
	public volatile ResultListener callback;
	private EpgCallback result;
	private volatile boolean cancelled = false;
	
	public Request(RequestType requestType, Bundle params, ResultListener callback) {
		this.requestType = requestType;
		this.params = params;
		this.callback = callback;
	}
	
	public final void setResult(EpgCallback result) {
		this.result = result;
	}
	
	public final EpgCallback getResult() {
		return result;
	}
	
	public final void cancel() {
		cancelled = true;
	}
	
	public final boolean isCancelled() {
		return cancelled;
	}
}
