/*
 * Raised when an authentication manager cannot be created. The cause form wraps setup errors.
 */
package com.orange.authentication;

/**
 * manager initialization process error
 */
public class TunnelInitException extends Exception {

    public TunnelInitException() {
        super();
    }

    public TunnelInitException(Throwable cause) {
        super(cause);
    }

}
