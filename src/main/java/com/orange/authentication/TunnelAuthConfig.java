package com.orange.authentication;

import android.content.Context;

/**
 * configuration for the authentication manager via the tunneling server
 */
public final class TunnelAuthConfig extends AuthConfig {
    private final String apn;
    private final String host;
    private final int port;

    /**
     * creates a tunnel authentication configuration
     *
     * @param host server hostname
     * @param port server port number
     * @param tunnelApn APN name for the tunnel connection
     */
    public TunnelAuthConfig(String host, int port, String tunnelApn) {
        // save fields
        this.host = host;
        this.port = port;
        apn = tunnelApn;
    }

    /**
     * checks for the tunneling initialization capability
     * @param context application context
     * @return support capability of a device
     */
    public static boolean isSupported(Context context) {
        return TunnelManager.isSupported(context);
    }

    @Override
    final AuthMethod getType() {
        return AuthMethod.UTUNNELING;
    }

    @Override
    final AuthSession createManager(Context context, TunnelEventListener listener) throws TunnelInitException {
        return new TunnelManager(context, this, listener);
    }

    final String getHost() {
        return host;
    }

    final int getPort() {
        return port;
    }

    final String getApn() {
        return apn;
    }
}
