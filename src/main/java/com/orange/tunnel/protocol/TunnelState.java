package com.orange.tunnel.protocol;

/** Tunnel state. */
public enum TunnelState {

    /** Closed. */
    CLOSED,

    /** Opened. */
    OPENED,

    /** Closing. */
    CLOSING,

    /** Opening. */
    OPENING,

    /** Authenticating. */
    AUTHENTICATING,

    /** Authenticated. */
    AUTHENTICATED,

    /** Authentication failure. */
    AUTHENTICATION_FAILURE;
}
