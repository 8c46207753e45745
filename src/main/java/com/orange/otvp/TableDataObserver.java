package com.orange.otvp;

import android.database.DataSetObserver;
import android.view.View;

import com.orange.owtves.R;

/**
 * <p>Observer looking for data's changes inside the view.</p>
 */
final class TableDataObserver extends DataSetObserver {

    /**
     * View where the observer looks for data's changes.
     */
    final TVODTableView tableView;

    /**
     * Loads the data's observer.
     * 
     * @param parentView View where the observer looks for data's changes.
     */
    TableDataObserver(TVODTableView parentView) {
        tableView = parentView;
    }

    @Override
    public void onChanged() {
        // Both callbacks do nothing until programsTable exists.
        if (tableView.programsTable != null) {
            // The rows are rebuilt before layout and redraw are requested.
            tableView.populateTable();
            tableView.requestLayout();
            tableView.invalidate();
        }
    }

    @Override
    public void onInvalidated() {
        if (tableView.programsTable != null) {
            // Rows are removed without a layout pass, and the legal notice is hidden. tvod_legales
            // must exist inside tableContainer.
            tableView.programsTable.removeAllViewsInLayout();
            View legales = tableView.tableContainer.findViewById(R.id.tvod_legales);
            legales.setVisibility(View.GONE);
            tableView.invalidate();
        }
    }

}
