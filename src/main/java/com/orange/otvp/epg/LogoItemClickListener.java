/*
 * Launches the channel behind a tapped logo when the list is backed by an EpgLogoAdapter; with any
 * other adapter a click does nothing.
 */
package com.orange.otvp.epg;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.orange.otvp.EventHandler;

final class LogoItemClickListener
    implements AdapterView.OnItemClickListener
{

    final LogoListView listView;

    LogoItemClickListener(LogoListView lv)
    {
        listView = lv;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        Adapter adapter = listView.getAdapter();

        if (adapter instanceof EpgLogoAdapter)
        {
            // The view's tag must be an Integer and is passed to getChannelId in place of the
            // click position; a missing tag throws NullPointerException.
            int channelindex = ((EpgLogoAdapter)adapter).getChannelId(((Integer)view.getTag()).intValue());
            EventHandler.getInstance().launchChannel(channelindex, "", "");
        }
    }
}
