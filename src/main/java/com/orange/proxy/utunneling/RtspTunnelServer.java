package com.orange.proxy.utunneling;

import android.net.Uri;

import com.orange.proxy.ProxyServer;
import com.orange.tunnel.protocol.Tunnel;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Proxy that redirects the provided RTSP resources, by rewriting the URI in the
 * requests and the RTP/RTCP socket ports in the responses.
 * 
 */
public final class RtspTunnelServer extends AuthTunnelServer {
	private static final Pattern rtspUriPattern = Pattern.compile("rtsp://\\S*");
	private static final Pattern connectionPattern = Pattern.compile("c=IN IP4 ([^\r\n]*)");
	private HashMap uriMap;

	public RtspTunnelServer(Tunnel handler, ProxyServer proxy) {
		super(handler, proxy);
		uriMap = new HashMap();
	}

	/* Rewrites an RTSP URI so that it points to this proxy */
	public final String rewriteUri(String uri) {
		InetSocketAddress localAddress = getLocalAddress();
		if (localAddress != null) {
			String authority = localAddress.getAddress().getHostAddress() + ':' + localAddress.getPort();
			Uri parsedUri = Uri.parse(uri);
			// Rewrite only RTSP URIs not already pointing to the proxy
			if ("rtsp".equals(parsedUri.getScheme()) && !authority.equals(parsedUri.getAuthority())) {
				Uri.Builder builder = parsedUri.buildUpon();
				builder.encodedAuthority(authority);
				// The hash carried by the query parameter identifies the
				// original URI when the request reaches the proxy
				String crc = Integer.toString(parsedUri.hashCode(), 36);
				uriMap.put(crc, parsedUri);
				uri = builder.appendQueryParameter("ut_rtsp_proxy", crc).build().toString();
			}
		}
		return uri;
	}

	@Override
	public WritableByteChannel createChannel(SocketChannel socket) {
		return new RtspTunnelChannel(this, socket);
	}

	/* Inspects an SDP resource and rewrites it as necessary */
	public final String rewriteSdp(String sdp) {
		StringBuffer result = new StringBuffer();
		Matcher matcher = rtspUriPattern.matcher(sdp);
		while (matcher.find()) {
			matcher.appendReplacement(result, rewriteUri(sdp.substring(matcher.start(), matcher.end())));
		}
		matcher.appendTail(result);
		/* Rewrite the address of the first connection line to 0.0.0.0 */
		matcher = connectionPattern.matcher(result);
		if (matcher.find()) {
			result.replace(matcher.start(1), matcher.end(1), "0.0.0.0");
		}
		return result.toString();
	}

	final Uri removeUri(String crc) {
		return (Uri) uriMap.remove(crc);
	}
}
