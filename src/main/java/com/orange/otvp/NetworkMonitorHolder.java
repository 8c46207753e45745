/*
 * Holds the single NetworkMonitor, created when this class is first initialized.
 */
package com.orange.otvp;

final class NetworkMonitorHolder
{
  static final NetworkMonitor instance = new NetworkMonitor();
}
