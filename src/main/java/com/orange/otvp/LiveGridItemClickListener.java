package com.orange.otvp;

import android.view.View;
import android.widget.AdapterView;

final class LiveGridItemClickListener
  implements AdapterView.OnItemClickListener
{
  final LiveGridView grid;
  
  LiveGridItemClickListener(LiveGridView grid)
  {
    this.grid = grid;
  }
  
  /**
   * Every clicked view must carry a LiveChannelTag tag. The channel is launched with two empty
   * strings.
   */
  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id)
  {
    LiveGridView gridView = this.grid;
    gridView.launchChannel(((LiveChannelTag)view.getTag()).channelId, "", "");
  }
}
