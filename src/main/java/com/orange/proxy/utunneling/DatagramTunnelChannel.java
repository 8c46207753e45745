package com.orange.proxy.utunneling;

import android.util.Log;

import com.orange.proxy.ProxyServer;
import com.orange.tunnel.protocol.ReceiveSocket;
import com.orange.tunnel.protocol.SocketState;
import com.orange.tunnel.protocol.Tunnel;
import com.orange.utunneling.transport.packet.PacketAddress;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Relays the RTP or RTCP datagrams of a media stream through the tunnel: the
 * datagrams of the player are sent to the content server address, and the
 * datagrams received from the tunnel are sent to the player.
 * 
 */
final class DatagramTunnelChannel extends ReceiveSocket implements WritableByteChannel {
	private final ProxyServer proxy;
	private final DatagramChannel channel;
	private final PacketAddress remote;

	DatagramTunnelChannel(Tunnel tunnel, ProxyServer proxy, DatagramChannel channel, PacketAddress remote) {
		super(tunnel);
		this.proxy = proxy;
		this.channel = channel;
		this.remote = remote;
	}

	/* Opens the tunnel socket that receives for the given client port */
	final void setClientPort(int port) throws IOException {
		openWith(port);
	}

	/*
	 * Overrides {@link ReceiveSocket#onOpen} to start reading the datagrams of
	 * the player.
	 */
	@Override
	protected void onOpen() {
		try {
			proxy.addPipe(channel, this);
		} catch (IOException e) {
			Log.w(LOG_TAG, "Unable to relay: " + e);
			close();
		}
	}

	/*
	 * Overrides {@link ReceiveSocket#onReceive} to send the data received from
	 * the tunnel to the player.
	 */
	@Override
	protected boolean onReceive(ByteBuffer data) {
		try {
			channel.write(data);
			return true;
		} catch (IOException e) {
			Log.w(LOG_TAG, "Unable to write: " + e);
			return false;
		}
	}

	public int write(ByteBuffer buf) throws IOException {
		return writeData(remote, buf);
	}

	public boolean isOpen() {
		return channel.isOpen() && getState() == SocketState.OPENED;
	}

	@Override
	public void close() {
		try {
			super.close();
		} catch (IOException e) {
			Log.w(LOG_TAG, "Unable to close: " + e);
		}
		proxy.cancelKey(channel);
		try {
			channel.close();
		} catch (IOException e) {
			Log.w(LOG_TAG, "Unable to close: " + e);
		}
	}

	private static final String LOG_TAG = TunnelServer.LOG_TAG;
}
