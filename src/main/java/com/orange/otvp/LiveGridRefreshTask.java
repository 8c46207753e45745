package com.orange.otvp;

/**
 * Wraps the grid's call() so it can be posted as a Runnable.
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
    this.grid.call();
  }
}
