/*
 * Copies each connectivity broadcast into the shared NetworkMonitor, then messages every handler
 * the monitor holds. All of this runs under the monitor's lock, and broadcasts are ignored while
 * no register call has been made.
 */
package com.orange.otvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.Set;

final class ConnectivityReceiver
  extends BroadcastReceiver
{
  final NetworkMonitor monitor;
  
  ConnectivityReceiver(NetworkMonitor monitor)
  {
    this.monitor = monitor;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    // This is the same lock that register takes, so registerCount cannot change while a broadcast
    // is being recorded.
    synchronized (this.monitor.lock)
    {
      if ((intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) && (this.monitor.registerCount != 0))
      {
        // A missing noConnectivity extra counts as false, so the state becomes CONNECTED.
        if (intent.getBooleanExtra("noConnectivity", false)) {
          this.monitor.state = ConnectionState.NOT_CONNECTED;
        } else {
          this.monitor.state = ConnectionState.CONNECTED;
        }
        this.monitor.activeNetwork = ((NetworkInfo)intent.getParcelableExtra("networkInfo"));
        this.monitor.otherNetwork = ((NetworkInfo)intent.getParcelableExtra("otherNetwork"));
        this.monitor.reason = intent.getStringExtra("reason");
        this.monitor.failover = intent.getBooleanExtra("isFailover", false);
        for (Handler handler : (Set<Handler>)this.monitor.handlers.keySet()) {
          // Each handler gets a message whose what is the Integer stored for it (addHandler stores
          // 0), delivered on that handler's thread.
          handler.sendMessage(Message.obtain(handler, ((Integer)this.monitor.handlers.get(handler)).intValue()));
        }
      }
    }
  }
}
