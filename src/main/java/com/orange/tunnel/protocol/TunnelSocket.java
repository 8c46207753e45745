/*
 * Base for channels carried by a Tunnel. beginOpen registers the socket and moves it from CLOSED
 * to OPENING, and the tunnel's reply handling calls onOpened to make it OPENED under the peer's
 * id; close, or the tunnel, later moves it back to CLOSED. Subclasses send their own open command
 * after beginOpen and may override the onOpen, onReceive, onCommand and onClose hooks.
 */
package com.orange.tunnel.protocol;

import com.orange.utunneling.transport.packet.PacketAddress;
import com.orange.utunneling.transport.packet.PacketWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Socket. */
public abstract class TunnelSocket {

    /** Tunnel. */
    private final Tunnel tunnel;

    /** State. */
    private SocketState state = SocketState.CLOSED;

    /** Writer. */
    private PacketWriter writer;

    /** Identifier. */
    private int socketId;

    /** Availability. */
    private Availability availability;

    /** Construct. */
    public TunnelSocket(Tunnel tunnel) {

        this.tunnel = tunnel;
    }

    /**
     * 
     * @param address
     *            Address.
     * @param data
     *            Data.
     * @return Return.
     * @throws IOException
     *             Exception.
     */
    public final synchronized int writeData(PacketAddress address, ByteBuffer data)
            throws IOException {

        // Writes are allowed only while OPENED, and they use the writer cached by beginOpen and
        // the id set by onOpened.
        if (state != SocketState.OPENED) {
            throw new IOException("Socket not opened");
        }
        return writer.writeData(socketId, address, data);
    }

    protected void onCommand(byte value) {

    }

    /**
     * Opened.
     * 
     * @param id
     *            Identifier.
     */
    synchronized void onOpened(int id) {

        socketId = id;
        state = SocketState.OPENED;
    }

    /**
     * While receive.
     * 
     * @param data
     *            Data.
     * @return Return.
     */
    protected boolean onReceive(ByteBuffer data) {

        // By default data is accepted only while an Availability is set and reports itself
        // available; beginOpen resets it to null.
        return availability != null && availability.isAvailable();
    }

    /**
     * Open.
     */
    protected void onOpen() {

    }

    /**
     * Close.
     * 
     * @throws IOException
     *             Exception.
     */
    public synchronized void close() throws IOException {

        switch (state) {
        case OPENED:
            // This closes an open channel from the local side: onAcknowledge removes it from the
            // tunnel and fires onClose, and then the ack tells the peer.
            tunnel.onAcknowledge(socketId);
            writer.writeAck(socketId);
            break;
        case OPENING:
            // The socket is marked CLOSED first, so the simulated refusal through onValueSet only
            // drops the pending entry and does not call onCommand.
            state = SocketState.CLOSED;
            tunnel.onValueSet(0, (byte) 0xff, socketId);
            break;
        default:
        }
    }

    protected void onClose() {

    }

    /**
     * Get tunnel.
     * 
     * @return Return.
     */
    public final Tunnel getTunnel() {

        return tunnel;
    }

    /**
     * Get state.
     * 
     * @return Return.
     */
    public final synchronized SocketState getState() {

        return state;
    }

    /**
     * Begin open.
     * 
     * @throws IOException
     *             Exception.
     */
    protected final void beginOpen() throws IOException {

        // A socket can be opened again only after it has returned to CLOSED.
        if (state != SocketState.CLOSED) {
            throw new IOException("Socket not closed");
        }
        // getWriter throws while the tunnel is closing or closed, and the socket then stays
        // CLOSED.
        writer = tunnel.getWriter();
        availability = null;
        state = SocketState.OPENING;
        socketId = tunnel.registerSocket(this);
    }

    /**
     * Mark closed.
     */
    final synchronized void markClosed() {

        state = SocketState.CLOSED;
    }

    /**
     * Get identifier.
     * 
     * @return Return.
     */
    final synchronized int getSocketId() {

        return socketId;
    }
}
