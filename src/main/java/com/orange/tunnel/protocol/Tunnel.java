/*
 * Runs one session over an input and output stream: open starts a reader thread that feeds each
 * incoming packet back into this object's callbacks, while sockets write through the shared
 * writer. A socket waits in pendingOpens under a local id until the peer's reply moves it into
 * openSockets under the peer's id. Authentication is a separate step: startAuthentication sends
 * the request, onStatusSet and onFlagSet drive the auth socket, and finishAuthentication records
 * the outcome. When reading ends, every socket is closed and the tunnel returns to CLOSED, so it
 * can be opened again.
 */
package com.orange.tunnel.protocol;

import android.util.Log;
import android.util.SparseArray;

import com.orange.utunneling.transport.packet.PacketAddress;
import com.orange.utunneling.transport.packet.PacketListener;
import com.orange.utunneling.transport.packet.PacketReader;
import com.orange.utunneling.transport.packet.PacketWriter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** Tunnel. */
public class Tunnel implements PacketListener, Runnable {

    /** Tag. */
    protected static final String TAG = "acme.utunneling.protocol";

    /** Listener. */
    private TunnelStateListener listener;

    /** Pending socket opens. */
    private final SparseArray pendingOpens = new SparseArray();

    /** Open sockets. */
    private final SparseArray openSockets = new SparseArray();

    /** Next identifier. */
    private int nextId;

    /** State. */
    private TunnelState state = TunnelState.CLOSED;

    /** Reader. */
    private PacketReader reader;

    /** Writer. */
    private PacketWriter writer;

    /** Service thread. */
    private Thread thread;

    /** Auth socket. */
    private AuthSocket authSocket;

    /**
     * Set state.
     * 
     * @param state
     *            New state.
     */
    private void setState(TunnelState state) {

        // The listener fires only on a real change, so the repeated CLOSING from stop and run is
        // reported once; every caller holds the tunnel lock, so the listener runs under it.
        if (this.state != state) {
            this.state = state;
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * Fail authentication.
     */
    private void failAuthentication(String message) {

        Log.w(TAG, message);
        setState(TunnelState.AUTHENTICATION_FAILURE);
        // Clearing the auth socket makes a later finishAuthentication do nothing, so the failure
        // state is kept.
        authSocket = null;
    }

    /**
     * Complete open.
     * 
     * @param socket
     *            Socket.
     * @param id
     *            Identifier.
     * @param reason
     *            Reason.
     * @return Return.
     */
    private boolean completeOpen(TunnelSocket socket, int id, byte reason) {

        boolean success = false;
        // Reason 0 means the peer accepted the open.
        if (reason == 0) {
            switch (socket.getState()) {
            // The socket is filed under the peer-assigned id, which onOpened also stores as its
            // socketId, before the onOpen hook runs.
            case OPENING:
                openSockets.append(id, socket);
                socket.onOpened(id);
                socket.onOpen();
                success = true;
                break;

            // A socket that is already CLOSED when the acceptance arrives is not kept; the peer's
            // channel is released at once with an ack.
            case CLOSED:
                try {
                    writer.writeAck(id);
                } catch (IOException e) {
                    Log.w(TAG, "Unable to close socket: " + e);
                }
                break;

            default:
            }
        } else {
            // On refusal, only a socket that is still OPENING is closed, and the peer's reason is
            // passed to its onCommand hook.
            if (socket.getState() == SocketState.OPENING) {
                socket.markClosed();
                socket.onCommand(reason);
            }
        }
        return success;
    }

    /**
     * Ensure open.
     * 
     * @throws IOException
     *             Exception.
     */
    private void ensureOpen() throws IOException {

        // Every other state, including OPENING and the authentication states, allows use.
        if (state == TunnelState.CLOSING || state == TunnelState.CLOSED) {
            throw new IOException("Tunnel closed");
        }
    }

    /**
     * Register socket.
     * 
     * @param socket
     *            Socket.
     * @return Return.
     * @throws IOException
     *             Exception.
     */
    final synchronized int registerSocket(TunnelSocket socket) throws IOException {

        ensureOpen();
        // Local ids count up from 0 in each session, because run resets nextId; for example, the
        // first two sockets get 0 and 1. The id keys pendingOpens and comes back from the peer as
        // the argument of onValueSet.
        int id = nextId;
        nextId += 1;
        pendingOpens.append(id, socket);
        return id;
    }

    /**
     * Stop.
     */
    public final synchronized void stop() {

        // With no reader thread this does nothing. Otherwise CLOSING stops the read loop after the
        // current readPacket, the thread is also interrupted, and run's cleanup then closes the
        // sockets.
        if (thread != null) {
            setState(TunnelState.CLOSING);
            thread.interrupt();
        }
    }

    @Override
    public final synchronized void onByteCommand(byte command) {

        Log.w(TAG, "Command not supported: " + command);
    }

    @Override
    public final synchronized void onAcknowledge(int id) {

        // The peer's ack for an open channel: the socket leaves openSockets and is closed, and
        // unknown ids are ignored. TunnelSocket.close also calls this to close a channel locally.
        TunnelSocket socket = (TunnelSocket) openSockets.get(id);
        if (socket != null) {
            openSockets.remove(id);
            socket.markClosed();
            socket.onClose();
        }
    }

    @Override
    public final synchronized void onFlagSet(int id, byte reason) {

        // This is the reply to the auth payload sent in onStatusSet; a refusal, or an auth socket
        // that is no longer OPENING, fails authentication.
        if (!completeOpen(authSocket, id, reason)) {
            failAuthentication("Failure of authentication process: " + reason);
        }
    }

    @Override
    public final synchronized void onStatusSet(int id, byte code, byte reason) {

        // Code 0 accepts the authentication request. The reason then picks the auth type given to
        // createAuthSocket, and the payload goes out on the id from this reply.
        if (code == 0) {
            authSocket = createAuthSocket(reason);
            if (authSocket != null) {
                try {
                    authSocket.beginOpen();
                    writer.writeBytes(id, authSocket.createAuthPayload());
                } catch (IOException e) {
                    failAuthentication("Failure of authentication process: " + e);
                }
            } else {
                failAuthentication("Authentication process creation failure: "
                        + reason);
            }
        } else {
            failAuthentication("NAM refused: " + code);
        }
    }

    /**
     * Create authentication.
     * 
     * @param type
     *            Authentication type.
     * @return Return.
     */
    protected AuthSocket createAuthSocket(byte type) {

        // The default offers no auth type, so an accepted request always ends in failure unless a
        // subclass overrides this.
        return null;
    }

    @Override
    public final synchronized void onValueSet(int id, byte reason, int argument) {

        // The argument is the local id from registerSocket and id is the peer's. For example, a
        // socket registered as 3 and answered with id 17 and argument 3 moves from pendingOpens
        // key 3 to openSockets key 17.
        TunnelSocket socket = (TunnelSocket) pendingOpens.get(argument);
        if (socket != null) {
            pendingOpens.remove(argument);
            // The entry is removed before completing, so a refused socket is not left pending.
            if (!completeOpen(socket, id, reason)) {
                Log.w(TAG, "OPEN refused: " + reason);
            }
        }
    }

    @Override
    public final synchronized void onData(int id, PacketAddress address,
            ByteBuffer data) {

        TunnelSocket socket = (TunnelSocket) openSockets.get(id);
        // Data for an unknown id, or data refused by the socket's onReceive, is dropped and
        // logged; a null address marks it as TCP, otherwise UDP. For example, id 26 on a known
        // socket logs "1a true".
        if (socket == null || !socket.onReceive(data)) {
            String info = Integer.toHexString(id) + " " + (socket != null);
            if (address == null) {
                Log.w(TAG, "TCP packet lost: " + info);
            } else {
                Log.w(TAG, "UDP packet lost: " + info);
            }
        }
    }

    /**
     * Set state listener.
     * 
     * @param listener
     *            Listener.
     */
    public final synchronized void setListener(TunnelStateListener listener) {

        this.listener = listener;
    }

    /**
     * Open.
     * 
     * @param in
     *            Input stream.
     * @param bufferSize
     *            Buffer size.
     * @param out
     *            Output stream.
     * @throws IOException
     *             Exception.
     */
    public final synchronized void open(InputStream in, int bufferSize,
            OutputStream out) throws IOException {

        // Only a fully CLOSED tunnel can be opened; run's cleanup restores CLOSED at the end of
        // each session.
        if (state != TunnelState.CLOSED) {
            throw new IOException("Tunnel not closed");
        }
        // The state stays OPENING until the reader thread sets OPENED, unless startAuthentication or
        // stop moves it on first.
        setState(TunnelState.OPENING);
        // The reader gets this tunnel as its listener, so parsed packets come back through the
        // callbacks on the reader thread.
        reader = new PacketReader(in, bufferSize, this);
        writer = new PacketWriter(out);
        thread = new Thread(this, TAG);
        thread.start();
    }

    /**
     * Start authentication.
     * 
     * @throws IOException
     *             Exception.
     */
    public final synchronized void startAuthentication() throws IOException {

        // The request is sent before the state changes, so a write failure leaves the state as it
        // was; the reply arrives in onStatusSet.
        ensureOpen();
        writer.writeList(getAuthRequest());
        setState(TunnelState.AUTHENTICATING);
    }

    @Override
    public final synchronized void onUnknownCommand(byte command) {

        Log.w(TAG, "Response not supported: " + command);
    }

    @Override
    public final synchronized void onFlagClear(int id, byte reason) {

        // This is the peer's answer to a close: the entry is dropped even when a nonzero reason
        // reports a failure.
        openSockets.remove(id);
        if (reason != 0) {
            Log.w(TAG, "Unable to close socket: " + reason);
        }
    }

    @Override
    public final synchronized void onReset() {

    }

    /**
     * Get authentication request.
     * 
     * @return Return.
     */
    protected byte[] getAuthRequest() {

        return new byte[0];
    }

    /**
     * Get writer.
     * 
     * @return Return.
     * @throws IOException
     *             Exception.
     */
    final synchronized PacketWriter getWriter() throws IOException {

        // Sockets get the writer through here, so none can start opening once the tunnel is
        // closing or closed.
        ensureOpen();
        return writer;
    }

    @Override
    public final void run() {

        try {
            synchronized (this) {
                // Only OPENING becomes OPENED; if stop or startAuthentication ran first, their
                // state is kept.
                if (state == TunnelState.OPENING) {
                    setState(TunnelState.OPENED);
                }
            }
            // Each readPacket handles one packet through the callbacks. End of stream leaves the
            // loop normally, and any other error is logged below.
            while (state != TunnelState.CLOSING) {
                try {
                    reader.readPacket();
                } catch (EOFException e) {
                    break;
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "Read from tunnel error: " + e);
        } finally {
            synchronized (this) {
                // Cleanup runs however the loop ended, and it holds the lock so synchronized
                // tunnel methods cannot run in between.
                setState(TunnelState.CLOSING);
                try {
                    // Sockets still waiting for a reply are closed with reason 0xff through
                    // onCommand; a hook that throws stops this loop but not the rest of the
                    // cleanup.
                    for (int i = 0; i < pendingOpens.size(); i++) {
                        TunnelSocket socket = (TunnelSocket) pendingOpens
                                .valueAt(i);
                        socket.markClosed();
                        socket.onCommand((byte) 0xff);
                    }
                } catch (Throwable e) {

                }
                pendingOpens.clear();
                try {
                    // Each open socket is marked closed, released to the peer with an ack while
                    // the writer still works, and then told through onClose.
                    for (int i = 0; i < openSockets.size(); i++) {
                        int id = openSockets.keyAt(i);
                        TunnelSocket socket = (TunnelSocket) openSockets
                                .valueAt(i);
                        socket.markClosed();
                        try {
                            writer.writeAck(id);
                        } catch (IOException e) {
                            Log.w(TAG, "Unable to close socket: " + e);
                        }
                        socket.onClose();
                    }
                } catch (Throwable e) {

                }
                openSockets.clear();
                // Resetting these fields and nextId lets open start a fresh session.
                reader = null;
                writer = null;
                thread = null;
                authSocket = null;
                nextId = 0;
                setState(TunnelState.CLOSED);
            }
        }
    }

    /**
     * Finish authentication.
     */
    public final synchronized void finishAuthentication() {

        // Nothing happens when no auth socket is active, for example after failAuthentication.
        // Otherwise the result comes from the auth socket's own getAuthState, and the socket is
        // closed and released either way.
        if (authSocket != null) {
            if (authSocket.isAuthenticated()) {
                setState(TunnelState.AUTHENTICATED);
            } else {
                setState(TunnelState.AUTHENTICATION_FAILURE);
            }
            try {
                authSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close socket: " + e);
            }
            authSocket = null;
        }
    }
}
