package com.orange.otvp;

/**
 * Wraps the grid's refreshChannels() so call() can post it to the UI thread.
 */
final class LiveGridRefreshTask
  implements Runnable
{
  final LiveGridView grid;
  
  LiveGridRefreshTask(LiveGridView grid)
  {
    this.grid = grid;
  }
  
  @Override
  public final void run()
  {
    this.grid.refreshChannels();
  }
}
