/*
 * Failure for an unmapped peer error, or for a tunnel lost while authenticating.
 */
package com.orange.authentication;

public final class AuthenticatingException extends AuthFailureException {
}
