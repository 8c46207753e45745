/*
 * Connection operator that, before layering TLS onto an existing connection, rebuilds the target
 * host with an explicit port. The port comes from the scheme registry. The rest is left to the
 * default operator.
 */
package com.orange.authentication;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

final class SecureConnectionOperator extends DefaultClientConnectionOperator {
    
    final SchemeConnManager manager;


    SecureConnectionOperator(SchemeConnManager connManager, SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
        manager = connManager;
    }

    @Override
    public final void updateSecureConnection(OperatedClientConnection conn, HttpHost target, HttpContext context, HttpParams params) throws IOException {
        Scheme scheme = schemeRegistry.getScheme(target);
        // resolvePort turns a missing port (-1) into the scheme's default. For example, a target
        // on a scheme registered with default port 443 and no port becomes port 443, so the TLS
        // layer gets a concrete port.
        int port = scheme.resolvePort(target.getPort());
        HttpHost targetHost = new HttpHost(target.getHostName(), port, target.getSchemeName());
        super.updateSecureConnection(conn, targetHost, context, params);
    }
    
}
