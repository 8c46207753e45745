package com.orange.tunnel.protocol;

/** State Listener. */
public interface TunnelStateListener {

    /**
     * Changed.
     * 
     * @param state
     *            State.
     */
    void onStateChanged(TunnelState state);
}
