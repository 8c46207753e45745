package com.orange.otvp;

/**
 * Wraps the list's call() so it can be posted as a Runnable.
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
    this.list.call();
  }
}
