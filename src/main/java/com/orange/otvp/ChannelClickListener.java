/*
 * Handles taps in the channel carousel: when the tapped view's tag names a channel other than the
 * selected one, it records that channel, tells the carousel callback and moves the adapter
 * highlight; with no callback, only the highlight moves.
 */
package com.orange.otvp;

import android.view.View;
import android.widget.AdapterView;

final class ChannelClickListener implements AdapterView.OnItemClickListener {
	ChannelClickListener(ChannelCarousel carousel) {
		this.carousel = carousel;
	}

	final ChannelCarousel carousel;

	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		GalleryChannelTag tag = (GalleryChannelTag) view.getTag();
		if (tag.channelName != null && !carousel.selectedChannel.equals(tag.channelName)) {
			if (carousel.callback != null) {
				carousel.selectedChannel = tag.channelName;
				carousel.callback.onChannelSelected(tag.channelId,
						tag.channelName);
			}
			carousel.adapter.setSelectedPosition(position);
		}
	}

}
