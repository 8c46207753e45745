/*
 * Holds the latest connectivity details, written by its ConnectivityReceiver, and the handlers to
 * notify when they change. register counts callers and registers the receiver only on the first
 * call, using that caller's context. state stays UNKNOWN until a broadcast arrives after
 * registration.
 */
package com.orange.otvp;

import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashMap;

public final class NetworkMonitor
{
  private Context context;
  String reason;
  boolean failover;
  NetworkInfo activeNetwork;
  NetworkInfo otherNetwork;
  HashMap handlers = new HashMap();
  /**
   * While this is 0 the receiver ignores broadcasts.
   */
  int registerCount = 0;
  private boolean registered = false;
  final Object lock = new Object();
  ConnectionState state = ConnectionState.UNKNOWN;
  private ConnectivityReceiver receiver = new ConnectivityReceiver(this);
  
  /**
   * Not public; NetworkMonitorHolder creates the shared instance.
   */
  NetworkMonitor() {}
  
  public final void register(Context context)
  {
    synchronized (this.lock)
    {
      // Only the first caller's context is kept and used to register the receiver; later calls
      // just raise the count.
      if (this.registerCount == 0)
      {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(this.receiver, filter);
        this.registered = true;
      }
      this.registerCount += 1;
    }
  }
  
  public final void addHandler(Handler handler)
  {
    // Every handler maps to message what 0. Adding the same handler twice keeps one entry, so it
    // still gets one message per broadcast.
    this.handlers.put(handler, Integer.valueOf(0));
  }
  
  public final void removeHandler(Handler handler)
  {
    this.handlers.remove(handler);
  }
  
  public final ConnectionState getState()
  {
    return this.state;
  }
  
  public final NetworkInfo getActiveNetwork()
  {
    return this.activeNetwork;
  }
}
