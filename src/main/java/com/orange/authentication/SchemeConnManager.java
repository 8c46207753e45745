/*
 * Thread-safe connection manager that opens connections through SecureConnectionOperator. It keeps
 * the factory that created it.
 */
package com.orange.authentication;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

final class SchemeConnManager extends ThreadSafeClientConnManager {
    
    final ConnManagerFactory factory;


    SchemeConnManager(ConnManagerFactory connFactory, HttpParams params, SchemeRegistry schemeRegistry) {
        super(params, schemeRegistry);
        factory = connFactory;
    }

    /**
     * Each operator is bound to this manager and the registry given here.
     */
    protected final ClientConnectionOperator createConnectionOperator(SchemeRegistry schemeRegistry) {
        return new SecureConnectionOperator(this, schemeRegistry);
    }

}
