package com.orange.authentication;

/**
 * the state of a tunnel connection
 */
public enum TunnelState {
    UNINITIALIZED,
    NOT_AUTHENTICATED,
    CONNECTING,
    AUTHENTICATING,
    AUTHENTICATED
}
