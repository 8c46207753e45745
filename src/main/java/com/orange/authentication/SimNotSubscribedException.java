/*
 * Failure raised when the server reports the SIM as not subscribed.
 */
package com.orange.authentication;

public final class SimNotSubscribedException extends AuthFailureException {
}
