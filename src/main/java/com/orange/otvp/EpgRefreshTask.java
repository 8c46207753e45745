/*
 * Every five seconds it builds the current EpgDay and compares it with the container's timeline.
 * When the day differs, it points EpgManager at the new day, queries its programs and stores the
 * day. It then reposts container.refreshTask, so the check repeats.
 */
package com.orange.otvp;

import com.orange.otvp.epg.EpgDay;
import com.orange.otvp.epg.EpgManager;

final class EpgRefreshTask
  implements Runnable
{
  final LiveContainer container;
  
  EpgRefreshTask(LiveContainer container)
  {
    this.container = container;
  }
  
  @Override
  public final void run()
  {
    long now = System.currentTimeMillis();
    EpgDay day = new EpgDay(this.container.getContext(), now);
    if (!day.equals(this.container.timeline))
    {
      EpgManager.getInstance().setCurrentDate(day);
      EpgManager.getInstance().queryPrograms(day);
      this.container.timeline = day;
    }
    // The repost runs on every pass, whether or not the day changed.
    this.container.postDelayed(this.container.refreshTask, 5000L);
  }
}
