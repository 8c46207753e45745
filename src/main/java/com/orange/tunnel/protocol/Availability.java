/*
 * Tells TunnelSocket.onReceive whether incoming data can be accepted right now.
 */
package com.orange.tunnel.protocol;

public interface Availability {

    boolean isAvailable();
}
