/*
 * Queued task that registers a listening socket with the selector for accept events.
 */
package com.orange.proxy;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;

final class AcceptTask extends SelectorTask {
	private final SelectableChannel channel;
	private final ChannelFactory factory;

	AcceptTask(ServerSocketChannel channel, ChannelFactory factory) {
		this.channel = channel;
		this.factory = factory;
	}

	@Override
	final void execute(Selector selector) throws ClosedChannelException {
		// The factory rides as the key attachment, which the selection loop reads back to build
		// each accepted connection's target.
		channel.register(selector, SelectionKey.OP_ACCEPT, factory);
	}
}
