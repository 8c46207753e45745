package com.orange.proxy.utunneling;

import android.util.Log;

import com.orange.utunneling.transport.packet.PacketAddress;
import com.orange.tunnel.protocol.ProtocolSocket;
import com.orange.tunnel.protocol.SocketState;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

public class TunnelChannel extends ProtocolSocket implements WritableByteChannel {
	private final TunnelServer server;
	private final SocketChannel socket;
	private ByteBuffer pending;

	/**
	 * The primary purpose of <code>TunnelChannel</code> is to create a channel
	 * to be forwarded upon a tunneling request.
	 * 
	 * @param server
	 *            the {@link TunnelServer} that delivers this channel
	 * @param socket
	 *            the client socket to forward to
	 */
	public TunnelChannel(TunnelServer server, SocketChannel socket) {
		super(server.getHandler());
		this.server = server;
		this.socket = socket;
	}

	/**
	 * The primary purpose of <code>getServer</code> is to give access to the
	 * {@link TunnelServer} that delivered this channel.
	 */
	public final TunnelServer getServer() {
		return server;
	}

	/**
	 * The primary purpose of <code>getSocket</code> is to let subclasses access
	 * the encapsulated client socket.
	 */
	public final SocketChannel getSocket() {
		return socket;
	}

	/**
	 * The primary purpose of <code>stashRemaining</code> is to save the
	 * remaining bytes in the given buffer for later use. The stashed bytes are
	 * written when the channel is opened.
	 */
	protected final void stashRemaining(ByteBuffer buf) {
		pending = ByteBuffer.allocate(buf.remaining());
		buf.get(pending.array());
	}

	/*
	 * Overrides {@link ProtocolSocket#onCommand} to close the socket.
	 * 
	 * @see ProtocolSocket#onCommand
	 */
	@Override
	public void onCommand(byte commandId) {
		Log.w(LOG_TAG, "Unable to open: " + commandId);
		onClose();
	}

	@Override
	public final synchronized void setProtocol(PacketAddress resource) throws IOException {
		// Stop receiving data
		server.getProxy().cancelKey(socket);
		super.setProtocol(resource);
	}

	/*
	 * Overrides {@link ProtocolSocket#onReceive} to forward the data bytes from
	 * the tunnel to the socket.
	 * 
	 * @see ProtocolSocket#onReceive
	 */
	@Override
	public boolean onReceive(ByteBuffer buf) {
		boolean sent;
		try {
			socket.write(buf);
			sent = !buf.hasRemaining();
		} catch (IOException e) {
			Log.w(LOG_TAG, "Unable to write: " + e);
			sent = false;
		}
		return sent;
	}

	@Override
	public int write(ByteBuffer buf) throws IOException {
		return writeData(null, buf);
	}

	/*
	 * Overrides {@link ProtocolSocket#onOpen} to forward any pending data and
	 * initiate piping {@link ProxyServer#addPipe}.
	 * 
	 * @see ProtocolSocket#onOpen
	 */
	@Override
	public void onOpen() {
		try {
			if (pending != null) {
				write(pending);
				pending = null;
			}
			server.getProxy().addPipe(socket, this);
		} catch (IOException e) {
			close();
		}
	}

	@Override
	public void close() {
		onClose();
		try {
			super.close();
		} catch (IOException e) {
			Log.w(LOG_TAG, "Unable to close: " + e);
		}
	}

	/*
	 * Overrides {@link ProtocolSocket#onClose} to close the socket and clean
	 * up.
	 * 
	 * @see ProtocolSocket#onClose
	 */
	@Override
	public final void onClose() {
		try {
			socket.close();
			server.getProxy().cancelKey(socket);
			pending = null;
		} catch (IOException e) {
			Log.w(LOG_TAG, "Unable to close: " + e);
		}
	}

	/*
	 * Overrides {@link ProtocolSocket#isOpen} to check whether the socket is
	 * still open and the tunnel is opened.
	 * 
	 * @see ProtocolSocket#isOpen
	 */
	@Override
	public boolean isOpen() {
		return socket.isOpen() && getState() == SocketState.OPENED;
	}

	private static final String LOG_TAG = "acme.proxy.utunneling";
}
