package com.orange.otvp;

import android.view.View;
import android.widget.AdapterView;

final class LiveListItemClickListener
  implements AdapterView.OnItemClickListener
{
  final LiveListView list;
  
  LiveListItemClickListener(LiveListView list)
  {
    this.list = list;
  }
  
  /**
   * Every clicked view must carry a LiveChannelTag tag. The channel is launched with two empty
   * strings.
   */
  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id)
  {
    LiveListView listView = this.list;
    listView.launchChannel(((LiveChannelTag)view.getTag()).channelId, "", "");
  }
}
