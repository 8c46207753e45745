package com.orange.proxy.utunneling;

import android.net.Uri;
import android.util.Log;

import com.orange.tunnel.protocol.SocketState;
import com.orange.utunneling.transport.packet.PacketAddress;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.RequestLine;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.BasicLineParser;

/**
 * Channel of the local HTTP proxy. It collects the request header of the
 * client, checks its Digest proxy credentials against those of the
 * {@link AuthTunnelServer}, then opens the tunnel to the requested host and
 * forwards the request. A client without valid credentials gets a 407
 * challenge and the connection is closed.
 * 
 */
public class AuthTunnelChannel extends TunnelChannel {
	private static final String REALM = "authentication.acme.example";
	private static final byte[] headerEnd = "\r\n\r\n".getBytes();
	private static final byte[] connected = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes();
	private ByteBuffer header;
	private boolean tunnelRequest;

	public AuthTunnelChannel(AuthTunnelServer server, SocketChannel socket) {
		super(server, socket);
	}

	/*
	 * Resolves the target of a proxy request, once its Digest credentials
	 * are checked. On a missing or wrong authorization, the challenges to
	 * send back are added to the given list.
	 */
	PacketAddress resolveAddress(String httpHeader, ArrayList rejectedChallenges) throws AuthenticationException {
		String[] lines = httpHeader.split("\r\n");
		RequestLine requestLine = BasicLineParser.parseRequestLine(lines[0], null);
		HashMap authorization = new HashMap();
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].regionMatches(true, 0, "Proxy-Authorization:", 0, 20)) {
				String value = lines[i].substring(20).trim();
				if (value.regionMatches(true, 0, "Digest ", 0, 7)) {
					HeaderElement[] elements = BasicHeaderValueParser.parseElements(value.substring(7), null);
					for (int j = 0; j < elements.length; j++) {
						authorization.put(elements[j].getName().toLowerCase(), elements[j].getValue());
					}
				}
			}
		}
		if (!checkDigest(requestLine.getMethod(), authorization)) {
			byte[] nonce = new byte[16];
			new SecureRandom().nextBytes(nonce);
			rejectedChallenges.add("Digest realm=\"" + REALM + "\", nonce=\"" + toHex(nonce) + "\", qop=\"auth\"");
			throw new AuthenticationException("Proxy authentication required");
		}
		String uri = requestLine.getUri();
		if ("CONNECT".equalsIgnoreCase(requestLine.getMethod())) {
			// The authority is the whole URI of a tunnel request
			tunnelRequest = true;
			uri = "https://" + uri;
		}
		Uri parsedUri = Uri.parse(uri);
		if (parsedUri.getHost() == null) {
			throw new AuthenticationException("No target host");
		}
		int port = parsedUri.getPort();
		if (port == -1) {
			port = tunnelRequest ? 443 : 80;
		}
		return new PacketAddress(parsedUri.getHost(), port);
	}

	/*
	 * Checks a Digest authorization (RFC 2617, MD5, with or without the
	 * "auth" quality of protection). The nonce is not tracked: only the
	 * knowledge of the password is checked.
	 */
	private boolean checkDigest(String method, HashMap authorization) {
		Credentials credentials = ((AuthTunnelServer) getServer()).getCredentials();
		String response = (String) authorization.get("response");
		String nonce = (String) authorization.get("nonce");
		String uri = (String) authorization.get("uri");
		if (credentials == null || response == null || nonce == null || uri == null
				|| !REALM.equals(authorization.get("realm"))
				|| !credentials.getUserPrincipal().getName().equals(authorization.get("username"))) {
			return false;
		}
		String ha1 = md5(credentials.getUserPrincipal().getName() + ':' + REALM + ':' + credentials.getPassword());
		String ha2 = md5(method + ':' + uri);
		String qop = (String) authorization.get("qop");
		String expected;
		if (qop == null) {
			expected = md5(ha1 + ':' + nonce + ':' + ha2);
		} else {
			expected = md5(ha1 + ':' + nonce + ':' + authorization.get("nc") + ':' + authorization.get("cnonce") + ':'
					+ qop + ':' + ha2);
		}
		return expected.equalsIgnoreCase(response);
	}

	private static String md5(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			hex.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return hex.toString();
	}

	/*
	 * Overrides {@link TunnelChannel#write} to collect the request header
	 * until the tunnel is opened. The bytes are always all consumed.
	 */
	@Override
	public int write(ByteBuffer buf) throws IOException {
		if (getState() != SocketState.CLOSED) {
			return super.write(buf);
		}
		int count = buf.remaining();
		if (header == null) {
			header = ByteBuffer.allocate(count);
		} else if (header.remaining() < count) {
			((Buffer) header).flip();
			ByteBuffer larger = ByteBuffer.allocate(header.remaining() + count);
			larger.put(header);
			header = larger;
		}
		header.put(buf);
		// Search for the end of the header
		int found = -1;
		foundEnd: for (int start = 0; start <= header.position() - headerEnd.length; start++) {
			for (int index = 0; index < headerEnd.length; index++) {
				if (header.get(start + index) != headerEnd[index]) {
					continue foundEnd;
				}
			}
			found = start + headerEnd.length;
			break foundEnd;
		}
		if (found != -1) {
			String text = new String(header.array(), 0, found, StandardCharsets.ISO_8859_1);
			ByteBuffer request = header;
			header = null;
			((Buffer) request).flip();
			((Buffer) request).position(found);
			ArrayList challenges = new ArrayList();
			try {
				PacketAddress address = resolveAddress(text, challenges);
				// A tunnel request is answered here, not forwarded; another
				// request is forwarded without the proxy credentials
				if (!tunnelRequest) {
					String forwarded = text.replaceAll("(?i)\r\nProxy-Authorization:[^\r]*", "");
					ByteBuffer rest = request;
					request = ByteBuffer.allocate(forwarded.length() + rest.remaining());
					request.put(forwarded.getBytes(StandardCharsets.ISO_8859_1));
					request.put(rest);
					((Buffer) request).flip();
				}
				stashRemaining(request);
				setProtocol(address);
			} catch (AuthenticationException e) {
				reject(text, challenges);
			} catch (ParseException e) {
				reject(text, challenges);
			}
		}
		return count;
	}

	/*
	 * Answers a rejected request, with a 407 status and the challenges when
	 * there are some, and closes the connection.
	 */
	private void reject(String httpHeader, ArrayList challenges) {
		String requestLine = httpHeader.substring(0, httpHeader.indexOf("\r\n"));
		StringBuilder answer = new StringBuilder(requestLine.substring(requestLine.lastIndexOf(' ') + 1));
		if (challenges.isEmpty()) {
			answer.append(" 403 Forbidden\r\n");
		} else {
			answer.append(" 407 Proxy Authentication Required\r\n");
			for (Iterator it = challenges.iterator(); it.hasNext();) {
				answer.append("Proxy-Authenticate: ").append(it.next()).append("\r\n");
			}
		}
		answer.append("Content-Length: 0\r\nConnection: close\r\n\r\n");
		try {
			getSocket().write(ByteBuffer.wrap(answer.toString().getBytes(StandardCharsets.ISO_8859_1)));
		} catch (IOException e) {
			Log.w(LOG_TAG, "Unable to write: " + e);
		}
		close();
	}

	/*
	 * Overrides {@link TunnelChannel#onOpen} to answer a tunnel request once
	 * the tunnel is opened.
	 */
	@Override
	public void onOpen() {
		if (tunnelRequest) {
			try {
				getSocket().write(ByteBuffer.wrap(connected));
			} catch (IOException e) {
				Log.w(LOG_TAG, "Unable to write: " + e);
				close();
				return;
			}
		}
		super.onOpen();
	}

	private static final String LOG_TAG = TunnelServer.LOG_TAG;
}
