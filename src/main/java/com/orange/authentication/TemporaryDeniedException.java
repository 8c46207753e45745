/*
 * Failure raised when the server temporarily denies access.
 */
package com.orange.authentication;

public final class TemporaryDeniedException extends AuthFailureException {
}
