package com.orange.proxy.utunneling;

import android.net.Uri;
import android.util.Log;

import com.orange.proxy.ProxyServer;
import com.orange.utunneling.transport.packet.PacketAddress;
import com.orange.tunnel.protocol.Tunnel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.LineParser;

/**
 * Channel that forwards RTSP requests through the tunnel, and rewrites the
 * transport ports and the SDP bodies of the responses.
 * <p>
 * <b>Note:</b> Client ports must be explicitly specified.
 * 
 */
public final class RtspTunnelChannel extends AuthTunnelChannel {
	private static final LineParser rtspParser = new BasicLineParser(new ProtocolVersion("RTSP", 1, 0));
	private static final Pattern contentLengthPattern = Pattern.compile("(?i)Content-Length: *(\\d+)");
	private static final byte[] headerEnd = "\r\n\r\n".getBytes();
	private static final Pattern clientPortPattern = Pattern.compile("client_port=(\\d+)-(\\d+)");
	private static final Pattern serverPortPattern = Pattern.compile("server_port=(\\d+)-(\\d+)");
	private Vector channels;
	private String headerPrefix, headerSuffix;
	private int bodyLength;
	private ByteBuffer inBuffer;

	public RtspTunnelChannel(RtspTunnelServer server, SocketChannel socket) {
		super(server, socket);
		bodyLength = -1;
		channels = new Vector();
	}

	/*
	 * Rewrites the response transport part so that RTP and RTCP ports are
	 * connected.
	 */
	private String rewriteTransport(String httpHeaders) {
		// Only transports carrying both client and server ports are rewritten
		Matcher clientPortMatcher = clientPortPattern.matcher(httpHeaders);
		Matcher serverPortMatcher = serverPortPattern.matcher(httpHeaders);
		if (clientPortMatcher.find() && serverPortMatcher.find()) {
			try {
				InetSocketAddress localAddress = new InetSocketAddress(getServer().getLocalAddress().getAddress(), 0);
				InetAddress remoteAddress = getSocket().socket().getInetAddress();
				String host = getProtocol().getName();
				Tunnel tunnel = getTunnel();
				ProxyServer proxy = getServer().getProxy();
				// Create RTP connected channel
				DatagramChannel rtpChannel = ProxyServer.openDatagram(localAddress);
				int clientRtpPort = Integer.parseInt(clientPortMatcher.group(1));
				rtpChannel.connect(new InetSocketAddress(remoteAddress, clientRtpPort));
				PacketAddress remoteResource = new PacketAddress(host, Integer.parseInt(serverPortMatcher.group(1)));
				DatagramTunnelChannel serverRtpSocket = new DatagramTunnelChannel(tunnel, proxy, rtpChannel,
						remoteResource);
				serverRtpSocket.setClientPort(clientRtpPort);
				channels.add(serverRtpSocket);
				// Create RTCP connected channel
				DatagramChannel rtcpChannel = ProxyServer.openDatagram(localAddress);
				int clientRtcpPort = Integer.parseInt(clientPortMatcher.group(2));
				rtcpChannel.connect(new InetSocketAddress(remoteAddress, clientRtcpPort));
				remoteResource = new PacketAddress(host, Integer.parseInt(serverPortMatcher.group(2)));
				DatagramTunnelChannel serverRtcpSocket = new DatagramTunnelChannel(tunnel, proxy, rtcpChannel,
						remoteResource);
				serverRtcpSocket.setClientPort(clientRtcpPort);
				channels.add(serverRtcpSocket);
				// Rewrite the transport part of the response
				httpHeaders = httpHeaders.substring(0, serverPortMatcher.start(1)) + rtpChannel.socket().getLocalPort()
						+ httpHeaders.substring(serverPortMatcher.end(1), serverPortMatcher.start(2))
						+ rtcpChannel.socket().getLocalPort() + httpHeaders.substring(serverPortMatcher.end(2));
			} catch (IOException e) {
				Log.w(LOG_TAG, "RTSP proxy error: " + e);
			}
		}
		return httpHeaders;
	}

	/*
	 * Resolves the content server from the proxy query parameter of an RTSP
	 * request.
	 */
	@Override
	final PacketAddress resolveAddress(String httpHeader, ArrayList rejectedChallenges)
			throws AuthenticationException {
		// Only the request line is parsed: the parser refuses anything after it
		RequestLine requestLine = BasicLineParser.parseRequestLine(httpHeader.substring(0, httpHeader.indexOf("\r\n")),
				rtspParser);
		String uri = requestLine.getUri();
		Uri parsedUri = Uri.parse(uri);
		String crc = parsedUri.getQueryParameter("ut_rtsp_proxy");
		Uri originalUri = null;
		PacketAddress resource;
		if (crc == null || (originalUri = ((RtspTunnelServer) getServer()).removeUri(crc)) == null) {
			resource = null;
		} else {
			resource = new PacketAddress(originalUri.getHost(), originalUri.getPort() != -1 ? originalUri.getPort() : 554);
		}
		if (resource == null) {
			throw new AuthenticationException();
		}
		return resource;
	}

	@Override
	public final boolean onReceive(ByteBuffer buf) {
		// Append the given data to the input buffer, starting from its current
		// position
		if (inBuffer == null) {
			inBuffer = ByteBuffer.allocate(buf.remaining());
		} else if (inBuffer.remaining() < buf.remaining()) {
			// Simulate resizing of the internal buffer by creating a new
			// instance
			inBuffer.flip();
			ByteBuffer buffer = ByteBuffer.allocate(inBuffer.remaining() + buf.remaining());
			buffer.put(inBuffer);
			inBuffer = buffer;
		}
		inBuffer.put(buf);
		// Dispatch the data in the input buffer
		StringBuilder httpHeaders = new StringBuilder();
		forever: while (true) {
			// Extract complete body as a string, when digested, then consume it
			if (bodyLength >= 0) {
				// Consume as many bytes as possible
				if (inBuffer.position() >= bodyLength) {
					String sdp = new String(inBuffer.array(), inBuffer.arrayOffset(), bodyLength);
					sdp = ((RtspTunnelServer) getServer()).rewriteSdp(sdp);
					inBuffer.flip();
					inBuffer.position(bodyLength);
					inBuffer.compact();
					// Concatenate the rewritten header and body
					httpHeaders.append(headerPrefix);
					httpHeaders.append(sdp.getBytes().length);
					httpHeaders.append(headerSuffix);
					httpHeaders.append(sdp);
					bodyLength = -1;
					continue forever;
				}
			} else {
				// Search for the end of the header
				int upperBound = inBuffer.position() - headerEnd.length;
				int found = -1;
				foundEnd: for (int start = 0; start <= upperBound; start++) {
					for (int index = 0; index < headerEnd.length; index++) {
						if (inBuffer.get(start + index) != headerEnd[index]) {
							continue foundEnd;
						}
					}
					found = start + headerEnd.length;
					break foundEnd;
				}
				// Extract complete header, when digested, then consume it
				if (found != -1) {
					String copy = new String(inBuffer.array(), inBuffer.arrayOffset(), found);
					inBuffer.flip();
					inBuffer.position(found);
					inBuffer.compact();
					// Check whether the header announces a body
					Matcher matcher = contentLengthPattern.matcher(copy);
					if (matcher.find()) {
						headerPrefix = copy.substring(0, matcher.start(1));
						bodyLength = Integer.parseInt(matcher.group(1));
						headerSuffix = copy.substring(matcher.end(1));
						continue forever;
					} else {
						// Rewrite the transport part of the header
						httpHeaders.append(rewriteTransport(copy));
						continue forever;
					}
				}
			}
			// Not enough data in the buffer, exit
			return httpHeaders.length() == 0 || super.onReceive(ByteBuffer.wrap(httpHeaders.toString().getBytes()));
		}
	}

	@Override
	public void close() {
		Iterator it = channels.iterator();
		while (it.hasNext()) {
			((DatagramTunnelChannel) it.next()).close();
		}
		super.close();
	}

	private static final String LOG_TAG = TunnelServer.LOG_TAG;
}
