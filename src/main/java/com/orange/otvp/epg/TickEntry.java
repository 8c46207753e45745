/*
 * Bookkeeping for one timeline tick: its view, its time span from start to end, its interval and
 * subdivision indices, and whether it is major or minor. The byte argument of the package
 * constructor is ignored.
 */
package com.orange.otvp.epg;

import android.view.View;

final class TickEntry {

    final TimelineView owner;
    public long start;
    public long end;
    public long hourIndex;
    public int subIndex;
    public TickType type;
    public View view;

    private TickEntry(TimelineView _owner) {
        owner = _owner;
    }

    TickEntry(TimelineView tl, byte b) {
        this(tl);
    }
}
