package com.orange.eapsim;

/**
 * Exception class for errors during message processing.
 * <p>
 * Used when a calculation or parsing error happens during
 * the EAP message exchanges between the server and the peer.
 */
class EapException extends Exception {

  public EapException() {
    super();
  }

}
