/*
 * Tunnel server that guards its local listener with random credentials made at each start, and
 * builds authenticating tunnel channels for accepted sockets. start creates the credentials before
 * binding, and getCredentials exposes them to this package. configureProxy points an HTTP client
 * at the listening address with those credentials, and clearProxy removes both settings again.
 * configureProxy does nothing until start has succeeded.
 */
package com.orange.proxy.utunneling;

import com.orange.proxy.ProxyServer;
import com.orange.tunnel.protocol.Tunnel;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.security.SecureRandom;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpParams;

/**
 * A tunnel server that requests login/password credentials.
 * 
 */
public class AuthTunnelServer extends TunnelServer {
	/**
	 * Credentials are set and cleared only for this realm and scheme, leaving the client's other
	 * credentials untouched.
	 */
	private static final AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT,
			"authentication.acme.example", "digest");
	private Credentials credentials;

	public AuthTunnelServer(Tunnel handler, ProxyServer proxy) {
		super(handler, proxy);
	}

	public static void clearProxy(AbstractHttpClient client) {
		HttpParams params = client.getParams();
		// Disable use of HTTP proxy
		ConnRouteParams.setDefaultProxy(params, null);
		// Remove the credentials of the local server
		client.getCredentialsProvider().setCredentials(authScope, null);
	}

	@Override
	public WritableByteChannel createChannel(SocketChannel socket) {
		return new AuthTunnelChannel(this, socket);
	}

	final Credentials getCredentials() {
		return credentials;
	}

	@Override
	public final synchronized void start(InetSocketAddress address) {
		// Generate random credentials, then start the server
		String passwd = Long.toString(new SecureRandom().nextLong(), 36);
		credentials = new UsernamePasswordCredentials("utunneling@users.acme.example", passwd);
		super.start(address);
	}

	public final void configureProxy(AbstractHttpClient client) {
		// getLocalAddress gives the actual bound port, so a server started on port 0 is reached on
		// its real port.
		if (isStarted()) {
			InetSocketAddress address = getLocalAddress();
			HttpHost proxy = new HttpHost(address.getAddress().getHostAddress(), address.getPort());
			// Setup credentials for local server
			client.getCredentialsProvider().setCredentials(authScope, credentials);
			// Route all requests to the proxy
			ConnRouteParams.setDefaultProxy(client.getParams(), proxy);
		}
	}
}
