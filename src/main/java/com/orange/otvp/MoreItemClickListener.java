/*
 * Opens the screen of a tapped entry in the container's list. It takes the TabInfo at the clicked
 * position, pushes a Bundle holding that screen's id onto the container's backStack, and asks
 * EventHandler to open the screen. A null entry does nothing.
 */
package com.orange.otvp;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

final class MoreItemClickListener
  implements AdapterView.OnItemClickListener
{
  final MoreContainer container;
  
  MoreItemClickListener(MoreContainer container)
  {
    this.container = container;
  }
  
  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id)
  {
    TabInfo item = (TabInfo)this.container.moreItems.get(position);
    if (item != null)
    {
      Bundle args = new Bundle();
      // The id stored is the screen's toString() value under the key "screen_id".
      args.putString("screen_id", item.screen.toString());
      // The screen id is pushed onto backStack before the screen is requested (msg 13).
      this.container.backStack.add(args);
      EventHandler.getInstance().sendOpenScreen(item.screen);
    }
  }
}
