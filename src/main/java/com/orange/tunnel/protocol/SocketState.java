package com.orange.tunnel.protocol;

/** Socket state. */
public enum SocketState {

    /** Closed. */
    CLOSED,

    /** Opening. */
    OPENING,

    /** Opened. */
    OPENED
}
