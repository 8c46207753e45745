/*
 * Runs TunnelManager.connect on a new thread, keeping the blocking socket setup off the caller.
 */
package com.orange.authentication;

final class ConnectThread extends Thread {

    final TunnelManager tunnel;


    ConnectThread(TunnelManager manager) {
        super();
        tunnel = manager;
    }

    @Override
    public final void run() {
        tunnel.connect();
    }
    
}
