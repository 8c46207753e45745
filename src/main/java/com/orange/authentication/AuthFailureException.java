/*
 * Base failure type passed to listeners. The cause form wraps any other error.
 */
package com.orange.authentication;

/**
 * authentication failure
 */
public class AuthFailureException extends Exception {
    public AuthFailureException() {
        super();
    }

    public AuthFailureException(Throwable cause) {
        super(cause);
    }
}
