/*
 * Per-view tag carrying a grid channel's id, name and adapter.
 */
package com.orange.otvp;

final class ChannelTag {

	final ChannelCursorAdapter adapter;
	String channelName;
	int channelId;
	
	ChannelTag(ChannelCursorAdapter adapter) {
		this.adapter = adapter;
	}
	
}
