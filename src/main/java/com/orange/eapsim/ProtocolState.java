/*
 * Stage of an EapPeer exchange; requests are ignored in SUCCESS, FAILURE, WAIT_FOR_SUCCESS and
 * WAIT_FOR_FAILURE.
 */
package com.orange.eapsim;

/**
 * getResult reports every state other than SUCCESS and FAILURE as IN_PROGRESS.
 */
enum ProtocolState {
  //0
  IN_PROGRESS,
  //1
  WAIT_FOR_SERVER_DECISION,
  //2
  WAIT_FOR_SERVER_NOTIFICATION,
  //3
  WAIT_FOR_SUCCESS,
  //4
  WAIT_FOR_FAILURE,
  //5
  SUCCESS,
  //6
  FAILURE,
}
