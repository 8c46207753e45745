/*
 * Connection status kept by NetworkMonitor; it is UNKNOWN until a broadcast is recorded.
 */
package com.orange.otvp;

public enum ConnectionState
{
  UNKNOWN,  CONNECTED,  NOT_CONNECTED;
}
