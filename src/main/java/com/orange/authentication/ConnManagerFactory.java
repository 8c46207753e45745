/*
 * Builds a SchemeConnManager from the given params and scheme registry, handing itself to the
 * manager. TunnelClient uses it to create its connection manager.
 */
package com.orange.authentication;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.params.HttpParams;

final class ConnManagerFactory implements ClientConnectionManagerFactory {

    public final ClientConnectionManager newInstance(HttpParams params, SchemeRegistry schemeRegistry) {
        return new SchemeConnManager(this, params, schemeRegistry);
    }

}
