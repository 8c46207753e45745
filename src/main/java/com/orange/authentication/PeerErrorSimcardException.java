/*
 * Failure raised when the peer reports a SIM card error.
 */
package com.orange.authentication;

public final class PeerErrorSimcardException extends AuthFailureException {
}
