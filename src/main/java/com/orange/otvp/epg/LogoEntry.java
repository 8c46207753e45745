/*
 * Records one view of a LogoListView together with an integer start and end. The byte argument of
 * the package constructor is ignored.
 */
package com.orange.otvp.epg;

import android.view.View;

final class LogoEntry
{

    final LogoListView owner;
    public int start;
    public int end;
    public View view;

    private LogoEntry(LogoListView _owner)
    {
        owner = _owner;
    }

    LogoEntry(LogoListView lv, byte b)
    {
        this(lv);
    }
}
