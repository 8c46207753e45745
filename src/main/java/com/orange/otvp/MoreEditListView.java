/*
 * Builds a reorderable list of tabs for editing: the saved tab bar without its last entry,
 * followed by the saved "more" tabs whose allowTabPosition is true. loadEditItems creates the
 * adapter, which also receives drop events from the TouchInterceptor base, and keeps a copy of the
 * starting order so restoreItems can put it back.
 */
package com.orange.otvp;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class MoreEditListView extends TouchInterceptor {

	private EditListAdapter adapter;			// more adapter

	private TabInfo[] channels;

	public MoreEditListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only valid after loadEditItems has run; before that both adapter and channels are null.
	 */
	public final void restoreItems() {
		adapter.setItems(channels);
	}

	public final void loadEditItems() {

		setScrollingCacheEnabled(false);

		adapter = new EditListAdapter(getContext());
		setDropListener(adapter);
		this.setAdapter(adapter);

		ArrayList<TabInfo> menu_more = new ArrayList<TabInfo>();
		AppPreferences.getInstance().loadMoreTabs(menu_more);

		ArrayList<TabInfo> menu_current = new ArrayList<TabInfo>();

		AppPreferences.getInstance().loadTabs(menu_current);
		// Remove the last menu element
		menu_current.remove(menu_current.size()-1);

		// Current tabs come first, then the allowed more tabs; e.g. tabs A, B, C, Z lose Z, and
		// more tabs D (allowed) and E (not allowed) then give A, B, C, D.
		ArrayList<TabInfo> us = new ArrayList<TabInfo>();
		for (int i = 0; i < menu_current.size(); i++)
			us.add(menu_current.get(i));
		for (int i = 0; i < menu_more.size(); i++)
			if (menu_more.get(i).allowTabPosition == true)
				us.add(menu_more.get(i));

		TabInfo [] items = new TabInfo[us.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = us.get(i);

		// A copy of the array, sharing the same TabInfo objects, kept for restoreItems.
		channels = items.clone();

		adapter.setItems(items);
		adapter.notifyDataSetChanged();

	}

	public final void scrollToTop() {
		this.setSelection(0);
	}
}
