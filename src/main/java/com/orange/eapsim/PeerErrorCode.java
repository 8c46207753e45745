package com.orange.eapsim;

/**
 * Code for tracking the internal status of the peer.
 */
public enum PeerErrorCode {

  /** No failure has been recorded. */
  UNKNOWN,

  /** Unexpected error while processing a message. */
  PEER_ERROR,

  /** AT_MAC attribute is corrupted and failed to verify. */
  PEER_ERROR_AT_MAC,

  /** General problem that happens from within the SIM card. */
  PEER_ERROR_SIMCARD,

  /** Server notification code 16384. */
  SERVER_ERROR_BEFORE_AUTHENTICATION,

  /** Server notification code 0. */
  SERVER_ERROR_AFTER_AUTHENTICATION,

  /** Server notification code 1026. */
  SERVER_TEMPORARY_DENIED_ACCESS,

  /** Server notification code 1031. */
  SERVER_NOT_SUBSCRIBED;

}
