package com.orange.otvp;

/**
 * Internal class holding channel data: id, title.
 */
final class ChannelViewHolder {
	/** channel id. */
    int channelId = -1;
    /** channel title. */
    String title;
}
