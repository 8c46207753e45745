/*
 * Keeps a TVODListView in step with its adapter. On a change it clears the list's static loading
 * flag and lays out and redraws the view. On invalidation it removes every child view.
 */
package com.orange.otvp;

import android.database.DataSetObserver;

final class ChannelDataObserver extends DataSetObserver {
    final TVODListView view;

    ChannelDataObserver(final TVODListView v) {
        super();
        view = v;
    }

    @Override
    public final void onChanged() {
		TVODListView.setLoading(false);
		view.requestLayout();
		view.invalidate();
	}

	@Override
    public final void onInvalidated() {
		view.removeAllViewsInLayout();
		view.invalidate();
	}
}
