/*
 * On a grid click, reads the ChannelTag set on the clicked view and passes its id and name to the
 * grid's callback; when there is no callback, it calls ChannelGrid.notifyChannel with the id, an
 * empty name and the grid's option code.
 */
package com.orange.otvp;

import android.view.View;
import android.widget.AdapterView;

final class GridItemClickListener implements AdapterView.OnItemClickListener {
	
	final ChannelGrid grid;
	
	GridItemClickListener(ChannelGrid grid) {
		this.grid = grid;
	}
	
	
	@Override
	public final void onItemClick(AdapterView <?> parent, View view, int position, long id)
	{
		ChannelTag lTag = ((ChannelTag)view.getTag());
		if (grid.callback != null)
		{
			grid.callback.onChannelSelected(lTag.channelId, lTag.channelName);
		}
		else
		{
			ChannelGrid.notifyChannel(lTag.channelId, "", grid.optionCode);

		}
	}

}
