/*
 * Queued task that registers a source channel for read events, attaching the target the loop
 * writes each read chunk to.
 */
package com.orange.proxy;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.WritableByteChannel;

final class RegisterTask extends SelectorTask {
	private final SelectableChannel channel;
	private final WritableByteChannel target;

	RegisterTask(SelectableChannel channel, WritableByteChannel target) {
		this.channel = channel;
		this.target = target;
	}

	@Override
	final void execute(Selector selector) throws ClosedChannelException {
		channel.register(selector, SelectionKey.OP_READ, target);
	}
}
