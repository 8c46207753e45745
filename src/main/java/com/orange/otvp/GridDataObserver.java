/*
 * Keeps a TVODChannelGridView in step with its adapter. A change clears the grid's static flag,
 * then lays out and redraws. Invalidation removes every child view in the layout and redraws.
 */
package com.orange.otvp;

import android.database.DataSetObserver;

final class GridDataObserver extends DataSetObserver {
    final TVODChannelGridView view;

    GridDataObserver(final TVODChannelGridView v) {
        super();
        view = v;
    }

    @Override
    public final void onChanged() {
        TVODChannelGridView.clearFlag();
		view.requestLayout();
		view.invalidate();
	}

	@Override
    public final void onInvalidated() {
		view.removeAllViewsInLayout();
		view.invalidate();
	}
}
