/*
 * Socket opened against an identifier supplied by the caller; as soon as the peer accepts, it
 * sends a cancel for its new id.
 */
package com.orange.tunnel.protocol;

import android.util.Log;

import java.io.IOException;

/** Receive socket. */
public class ReceiveSocket extends TunnelSocket {

    /** Construct. */
    public ReceiveSocket(Tunnel tunnel) {

        super(tunnel);
    }

    @Override
    final void onOpened(int id) {

        super.onOpened(id);
        try {
            // A failed cancel is only logged, and the socket stays opened.
            getTunnel().getWriter().writeCancel(getSocketId());
        } catch (IOException e) {
            Log.w(Tunnel.TAG, "RECV packet sending fails: " + e);
        }
    }

    /**
     * Open with.
     * 
     * @param id
     *            Identifier.
     * @throws IOException
     *             Exception.
     */
    public final void openWith(int id) throws IOException {

        beginOpen();
        getTunnel().getWriter().writeValue(getSocketId(), id);
    }
}
