/*
 * Per-view tag carrying a carousel channel's id, name and adapter.
 */
package com.orange.otvp;

final class GalleryChannelTag {

	final ChannelGalleryAdapter adapter;
	int channelId;
	String channelName;

	GalleryChannelTag(ChannelGalleryAdapter adapter) {
		this.adapter = adapter;
	}
	
}
