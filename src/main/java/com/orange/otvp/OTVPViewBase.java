package com.orange.otvp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Base of the list screens: shows and hides the loading indicator and launches channels
 * through the event handler.
 */
public class OTVPViewBase extends ListView {

	public OTVPViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows or hides the loading indicator of the main screen.
	 */
	final void showProgress(boolean show) {
		setLoading(show);
	}

	/**
	 * The indicator belongs to the main screen, so the request goes through the event handler
	 * and may be sent from any thread.
	 */
	static void setLoading(boolean loading) {
		EventHandler.getInstance().sendLoading(loading);
	}

	final void launchChannel(int channelId, String channelName, String code) {
		EventHandler.getInstance().launchChannel(channelId, channelName, code);
	}
}
