/*
 * Signs requests of the shared tunnel client with the configured token and an HMAC-SHA1 key built
 * from the configured secret. On success the constructor registers itself as a request
 * interceptor, marks the manager ready and reports AUTHENTICATED. An empty token or secret, or a
 * key that cannot be set up, reports NOT_AUTHENTICATED with the failure and registers nothing.
 * detach removes the interceptor again.
 */
package com.orange.authentication;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * token authentication: every request of the shared client carries the client token, signed
 * with the shared secret
 */
final class TokenAuthManager extends AuthSession implements HttpRequestInterceptor {
    private final String token;
    private final Mac signer;

    TokenAuthManager(Context context, TokenAuthConfig config, TunnelEventListener listener) {
        super(context, config, listener, false);
        token = config.getToken();
        Mac mac = null;
        AuthFailureException failure = null;
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(config.getSecret())) {
            failure = new AuthFailureException();
        } else {
            try {
                mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(config.getSecret().getBytes(), "HmacSHA1"));
            } catch (GeneralSecurityException e) {
                failure = new AuthFailureException(e);
            }
        }
        // signer stays null on failure; process then never runs, since the interceptor is added
        // only on success.
        signer = mac;
        if (failure != null) {
            setState(TunnelState.NOT_AUTHENTICATED, failure);
        } else {
            TunnelClient.getInstance().getRawClient().addRequestInterceptor(this);
            setManagerReady(true);
            setState(TunnelState.AUTHENTICATED, null);
        }
    }

    /**
     * adds the header "X-Auth-Token: token:time:signature", the signature being the hex
     * HMAC-SHA1 of "token:time" with the shared secret
     */
    public final void process(HttpRequest request, HttpContext context) {
        String signed = token + ':' + System.currentTimeMillis();
        byte[] digest;
        // A Mac instance holds state during a computation, so concurrent requests share it under
        // this lock.
        synchronized (signer) {
            digest = signer.doFinal(signed.getBytes());
        }
        StringBuilder header = new StringBuilder(signed).append(':');
        for (byte b : digest) {
            // Each byte gives two lowercase hex digits, high nibble first: 0x3c gives "3c", and
            // the masks drop the sign bits of negative bytes.
            header.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        request.setHeader("X-Auth-Token", header.toString());
    }

    @Override
    public final void detach() {
        super.detach();
        // Removes every interceptor of this class from the client.
        TunnelClient.getInstance().getRawClient().removeRequestInterceptorByClass(TokenAuthManager.class);
    }
}
