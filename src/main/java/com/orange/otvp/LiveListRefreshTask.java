package com.orange.otvp;

/**
 * Wraps the list's refreshChannels() so call() can post it to the UI thread.
 */
final class LiveListRefreshTask
  implements Runnable
{
  final LiveListView list;
  
  LiveListRefreshTask(LiveListView list)
  {
    this.list = list;
  }
  
  @Override
  public final void run()
  {
    this.list.refreshChannels();
  }
}
