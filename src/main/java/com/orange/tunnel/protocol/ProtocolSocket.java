/*
 * Socket opened by sending a protocol address: setProtocol registers the socket with its tunnel
 * and asks the peer to open a channel for that address, and the open completes when the tunnel
 * handles the reply.
 */
package com.orange.tunnel.protocol;

import com.orange.utunneling.transport.packet.PacketAddress;

import java.io.IOException;

/** Protocol socket. */
public class ProtocolSocket extends TunnelSocket {

    /** Protocol. */
    private PacketAddress protocol;

    /** Construct. */
    public ProtocolSocket(Tunnel tunnel) {

        super(tunnel);
    }

    /**
     * Set protocol.
     * 
     * @param protocol
     *            Protocol.
     * @throws IOException
     *             Exception.
     */
    public synchronized void setProtocol(PacketAddress protocol) throws IOException {

        // Throws unless the socket is closed, and assigns the local registration id that the
        // command below carries.
        beginOpen();
        this.protocol = protocol;
        getTunnel().getWriter().writeAddressedCommand(getSocketId(), protocol);
    }

    /**
     * Get protocol.
     */
    public final synchronized PacketAddress getProtocol() {

        return protocol;
    }
}
