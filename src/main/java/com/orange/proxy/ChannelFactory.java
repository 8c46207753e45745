package com.orange.proxy;

import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

/**
 * This interface is used by clients to provide the proxy server with
 * factories for channels to forward to.
 */
public interface ChannelFactory {

	/**
	 * Create a writable byte channel that is connected to the given socket.
	 */
	public abstract WritableByteChannel createChannel(SocketChannel socket);

}
