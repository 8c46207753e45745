package com.orange.eapsim;

/**
 * Exception class for errors during MAC verification.
 * <p>
 * This class and the EapException class are used to
 * classify errors due to the protocol stream and
 * errors due to the MAC.
 */
final class MacMismatchException extends EapException {

  public MacMismatchException() {
    super();
  }

}
