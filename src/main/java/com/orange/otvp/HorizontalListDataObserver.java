/*
 * Reloads the list view's items whenever the adapter it is registered on reports a data change.
 */
package com.orange.otvp;

import android.database.DataSetObserver;

final class HorizontalListDataObserver extends DataSetObserver {
    
    final HorizontalListView listView;

    HorizontalListDataObserver(HorizontalListView listView) {
        this.listView = listView;
    }

    @Override
    public final void onChanged() {
        listView.reloadItems();
    }
}
