/*
 * Base for adapters that open the EPG database when built and refresh lazily: subclasses set
 * dataChanged, and refreshIfChanged calls notifyDataSetChanged only when it is set, clears it and
 * reports whether a refresh fired.
 */
package com.orange.otvp;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class CachedAdapter extends BaseAdapter {
	
	protected Context context = null;
	protected LayoutInflater inflater = null;
	protected TvDatabase database = null;
	protected boolean dataChanged = false;
	
	public CachedAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		database = new TvDatabase(this.context.getApplicationContext());
		database.openDatabase("epgdatabase.db");
	}

	public void closeDatabase() {
		if (this.database != null) {
			this.database.closeDatabase();
			// Nulling the field makes a second closeDatabase call do nothing.
			this.database = null;
		}
	}
	
	public final boolean refreshIfChanged() { 
		boolean result = false;
		if ( dataChanged ) {
			this.notifyDataSetChanged();
			dataChanged = false;
			result = true;
		}
		return result;
	}
}
