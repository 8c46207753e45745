package com.orange.proxy.utunneling;

import android.util.Log;

import com.orange.proxy.ChannelFactory;
import com.orange.proxy.ProxyServer;
import com.orange.tunnel.protocol.Tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * Abstract class used on the server side to receive tunneling requests. A
 * tunnel server listens to requests and, as a {@link ChannelFactory}, creates
 * the channels that pipe data through the {@link ProxyServer}.
 * 
 */
public abstract class TunnelServer implements ChannelFactory {

	private ServerSocketChannel serverChannel;
	private Tunnel handler;
	private ProxyServer proxy;

	/**
	 * Initialize a tunneling server.
	 * 
	 * @param handler
	 *            the {@link Tunnel} handler given to the channels of this
	 *            server
	 * @param proxy
	 *            the {@link ProxyServer} used to pipe data
	 */
	public TunnelServer(Tunnel handler, ProxyServer proxy) {
		this.handler = handler;
		this.proxy = proxy;
	}

	/**
	 * The primary purpose of <code>getHandler</code> is to deliver the tunnel
	 * handler to instances of the client {@link TunnelChannel} that are
	 * derived from this server.
	 */
	public final Tunnel getHandler() {
		return handler;
	}

	/**
	 * The primary purpose of <code>getProxy</code> is to deliver the proxy
	 * server to instances of the client {@link TunnelChannel} that are derived
	 * from this server.
	 */
	public final ProxyServer getProxy() {
		return proxy;
	}

	/**
	 * The primary purpose of <code>start</code> is to create and start the
	 * server on listening mode.
	 * 
	 * @param address
	 *            the local address to listen to
	 */
	public synchronized void start(InetSocketAddress address) {
		try {
			if (serverChannel != null) {
				throw new IOException("Server not stopped");
			}
			ServerSocketChannel channel = ServerSocketChannel.open();
			try {
				channel.configureBlocking(false);
				channel.socket().bind(address);
			} catch (IOException e) {
				try {
					channel.close();
				} catch (IOException closeError) {
					Log.w(LOG_TAG, "Unable to close: " + closeError);
				}
				throw e;
			}
			proxy.addAcceptor(serverChannel = channel, this);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public final synchronized boolean isStarted() {
		return serverChannel != null;
	}

	/**
	 * The primary purpose of <code>getLocalAddress</code> is to know the actual
	 * local address the server is listening to (may differ from the
	 * <code>address</code> parameter passed to <code>start</code>).
	 */
	public final synchronized InetSocketAddress getLocalAddress() {
		return serverChannel != null ? ((InetSocketAddress) serverChannel.socket().getLocalSocketAddress()) : null;
	}

	/**
	 * The primary purpose of <code>stop</code> is to stop the server.
	 */
	public final synchronized void stop() {
		if (serverChannel != null) {
			try {
				serverChannel.close();
			} catch (IOException e) {
				Log.w(LOG_TAG, "Unable to close: " + e);
			}
			serverChannel = null;
		}
	}

	/* Throws a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	static final String LOG_TAG = "acme.proxy.utunneling";
}
