package com.orange.authentication;

import org.apache.http.HttpException;

/**
 * exception thrown when an unsupported scheme processing is initiated
 */
public final class UnsupportedSchemeException extends HttpException {
    public UnsupportedSchemeException(String uri) {
        super(uri);
    }
}
