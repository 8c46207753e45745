package com.orange.authentication;

import android.content.Context;

/**
 * configuration for the token-based authentication manager
 */
public final class TokenAuthConfig extends AuthConfig {
    private final String token;
    private final String secret;

    /**
     * creates a token authentication configuration
     *
     * @param token        client token
     * @param sharedSecret shared secret string
     */
    public TokenAuthConfig(String token, String sharedSecret) {
        super(false);

        // save fields
        this.token = token;
        secret = sharedSecret;
    }

    @Override
    final AuthMethod getType() {
        return AuthMethod.TOKEN;
    }

    @Override
    final AuthSession createManager(Context context, TunnelEventListener listener) {
        return new TokenAuthManager(context, this, listener);
    }

    final String getToken() {
        return token;
    }

    final String getSecret() {
        return secret;
    }
}
