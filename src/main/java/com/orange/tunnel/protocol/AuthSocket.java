package com.orange.tunnel.protocol;

/** Authentication socket. */
public abstract class AuthSocket extends TunnelSocket {

    /** Construct. */
    protected AuthSocket(Tunnel tunnel) {

        super(tunnel);
    }

    /**
     * Create authentication payload.
     * 
     * @return Return.
     */
    protected abstract byte[] createAuthPayload();

    /**
     * Get authentication.
     * 
     * @return Return.
     */
    protected abstract TunnelState getAuthState();

    /**
     * Is authenticated.
     * 
     * @return Return.
     */
    protected final boolean isAuthenticated() {

        // Tunnel.finishAuthentication uses this to choose between AUTHENTICATED and
        // AUTHENTICATION_FAILURE. Every other state counts as not authenticated.
        return getAuthState() == TunnelState.AUTHENTICATED;
    }
}
