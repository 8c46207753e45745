package com.orange.otvp.log;

import android.util.Log;
import android.util.TimingLogger;

import java.util.HashMap;
import java.util.Map;

 /**
 * LogUtil class, which takes care of printing logs.
 */

public final class LogUtil {
	
	/**
	 * Maps each timing tag to its TimingLogger. An entry is removed when stopTiming dumps it.
	 */
	private static Map timers;
	static {
		timers = new HashMap();
	}
	
	/**
	 * Logging stays off until setEnabled(true) is called.
	 */
	private static boolean enabled;
	static {
		enabled = false;
	}
	
	/**
	 * Enables or disables the logs.
	 * 
	 * @param enable whether logs are printed
	 */
	public static void setEnabled( boolean enable ) {
		LogUtil.enabled = enable;
	}
	
	public static void logException(Exception e) {
		if (enabled) {
			e.printStackTrace();
		}
	}
	
	public static void logVerbose(String tag, String msg) {
		if (enabled) {
			Log.v(tag, msg);	
		}
	}

	public static void logDebug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);	
		}
	}

	public static void logWarning(String tag, String msg) {
		if (enabled) {
			Log.w(tag, msg);	
		}
	}
	
	public static void logError(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);	
		}
	}
	
	/**
	 * Starting a tag that is already running replaces its earlier logger.
	 */
	public static void startTiming(final String tag) {
		if (enabled) {
			timers.put(tag, new TimingLogger("LogUtil", tag));
			addSplit(tag, "start");
		}
	}
	
	/**
	 * A tag that was never started is ignored. TimingLogger prints only when the "LogUtil" tag is
	 * loggable at VERBOSE.
	 */
	public static void stopTiming(final String tag) {
		if (enabled) {
			addSplit(tag, "stop");
			if (timers.get(tag) != null) {
				((TimingLogger)timers.get(tag)).dumpToLog();
				timers.remove(tag);
			}
		}
	}
	
	/**
	 * Adds a split only to a tag that has a running timer.
	 */
	private static void addSplit(final String label, String message) {
		if (enabled) {
			if (timers.get(label) != null) {
				((TimingLogger)timers.get(label)).addSplit(message);
			}
		}
	}
	
	/**
	 * Special LogUtil for debugging the OPL subscription
	 * @param log the message, logged under the OPLSUBSCRIPTION tag
	 */
	public static void logSubscription(String log) {
		if (enabled) {
			Log.d("OPLSUBSCRIPTION", log);
		}	
	}

}
