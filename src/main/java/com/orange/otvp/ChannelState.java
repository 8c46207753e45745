/*
 * Holds one channel's grey and subscribed flags, which ChannelListAdapter caches by channel id.
 */
package com.orange.otvp;

final class ChannelState {
	boolean grey;
	boolean subscribed;

    final ChannelListAdapter owner;

    ChannelState(final ChannelListAdapter o) {
        super();
        owner = o;
    }
}
