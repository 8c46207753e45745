/*
 * Lists the follow-up actions that can be pending, where NO means none.
 */
package com.orange.otvp;

public enum PendingAction
{
  NO,  TO_START_SCREEN,  TO_PLAY,  TO_TVOD_ENTRY;
}
