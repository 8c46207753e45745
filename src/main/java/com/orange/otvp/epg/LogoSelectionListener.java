/*
 * Selection listener for a LogoListView that ignores both selection and loss of selection; it only
 * keeps a reference to the list it was built for.
 */
package com.orange.otvp.epg;

import android.view.View;
import android.widget.AdapterView;

final class LogoSelectionListener
    implements AdapterView.OnItemSelectedListener
{

    final LogoListView listView;

    LogoSelectionListener(LogoListView lv)
    {
        listView = lv;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id)
    {
    }

    @Override
    public final void onNothingSelected(AdapterView parent)
    {
    }
}
