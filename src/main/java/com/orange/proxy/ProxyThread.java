/*
 * Thread that hosts the proxy's selection loop until that loop returns.
 */
package com.orange.proxy;

final class ProxyThread extends Thread {
	final ProxyServer server;

	ProxyThread(ProxyServer server, String name) {
		super(name);
		this.server = server;
	}

	@Override
	public final void run() {
		server.runLoop();
	}
}
