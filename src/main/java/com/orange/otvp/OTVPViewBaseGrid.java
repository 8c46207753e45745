package com.orange.otvp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid counterpart of OTVPViewBase: launches channels through the event handler.
 */
public class OTVPViewBaseGrid extends GridView {

	public OTVPViewBaseGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	final void launchChannel(int channelId, String channelName, String code) {
		EventHandler.getInstance().launchChannel(channelId, channelName, code);
	}
}
