package com.orange.authentication;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;

import java.util.Date;

/**
 * cookie (USSO G4) authentication: the sign-in cookies set on the shared client are kept as the
 * session data, and given back to the client when a later session loads them
 */
final class Ussog4AuthManager extends AuthSession implements HttpResponseInterceptor {
    private final CookieStore cookies;
    private String savedCookies;

    Ussog4AuthManager(Context context, Ussog4AuthConfig config, TunnelEventListener listener) {
        super(context, config, listener, false);
        cookies = TunnelClient.getInstance().getRawClient().getCookieStore();
        savedCookies = getSessionData();
        if (savedCookies == null) {
            // new sign-in: the cookies of an earlier session are dropped
            cookies.clear();
        } else {
            // one cookie per line: domain, path, expiry time, name and value, tab separated
            for (String line : savedCookies.split("\n")) {
                String[] fields = line.split("\t", 5);
                if (fields.length == 5) {
                    BasicClientCookie cookie = new BasicClientCookie(fields[3], fields[4]);
                    cookie.setDomain(fields[0]);
                    cookie.setPath(fields[1]);
                    if (fields[2].length() > 0) {
                        cookie.setExpiryDate(new Date(Long.parseLong(fields[2])));
                    }
                    cookies.addCookie(cookie);
                }
            }
        }
        TunnelClient.getInstance().getRawClient().addResponseInterceptor(this);
        setManagerReady(true);
        setState(TunnelState.AUTHENTICATED, null);
    }

    /**
     * runs after the client has stored the cookies of the response, and saves them when they
     * changed
     */
    public final synchronized void process(HttpResponse response, HttpContext context) {
        StringBuilder session = new StringBuilder();
        for (Cookie cookie : cookies.getCookies()) {
            session.append(cookie.getDomain()).append('\t').append(cookie.getPath()).append('\t');
            if (cookie.getExpiryDate() != null) {
                session.append(cookie.getExpiryDate().getTime());
            }
            session.append('\t').append(cookie.getName()).append('\t').append(cookie.getValue()).append('\n');
        }
        String value = session.toString();
        if (!value.equals(savedCookies)) {
            savedCookies = value;
            saveSession(value);
        }
    }

    @Override
    public final void detach() {
        super.detach();
        TunnelClient.getInstance().getRawClient().removeResponseInterceptorByClass(Ussog4AuthManager.class);
    }
}
