/*
 * Keeps a TVODChannelListView in step with its adapter. A change clears the list's static flag,
 * then lays out and redraws. Invalidation removes every child view in the layout and redraws.
 */
package com.orange.otvp;

import android.database.DataSetObserver;

final class ListDataObserver extends DataSetObserver {
    final TVODChannelListView view;

    ListDataObserver(final TVODChannelListView v) {
        super();
        view = v;
    }

    @Override
    public final void onChanged() {
        TVODChannelListView.clearFlag();
		view.requestLayout();
		view.invalidate();
	}

	@Override
    public final void onInvalidated() {
		view.removeAllViewsInLayout();
		view.invalidate();
	}
}
