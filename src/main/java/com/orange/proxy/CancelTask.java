/*
 * Queued task that stops the selector from watching one channel.
 */
package com.orange.proxy;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

final class CancelTask extends SelectorTask {
	private final SelectableChannel channel;

	CancelTask(SelectableChannel channel) {
		this.channel = channel;
	}

	@Override
	final void execute(Selector selector) {
		SelectionKey key = channel.keyFor(selector);
		// A channel never registered here has no key, so nothing is cancelled.
		if (key != null) {
			key.cancel();
		}
	}
}
