/*
 * Passes adapter changes on to a TVODEpisodesListView by requesting a new layout and a redraw.
 * Invalidation keeps the default DataSetObserver behavior.
 */
package com.orange.otvp;

import android.database.DataSetObserver;

final class EpisodesDataObserver extends DataSetObserver {
    final TVODEpisodesListView view;

    EpisodesDataObserver(final TVODEpisodesListView v) {
        super();
        view = v;
    }

    @Override
    public final void onChanged() {
		view.requestLayout();
		view.invalidate();
    }
}
