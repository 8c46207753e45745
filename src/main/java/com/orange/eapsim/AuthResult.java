package com.orange.eapsim;

public enum AuthResult {

  /** Result of EapPeer.getResult(). */
  IN_PROGRESS,

  /** Result of EapPeer.getResult(). */
  SUCCESS,

  /** Result of EapPeer.getResult(). */
  FAILURE;

}
