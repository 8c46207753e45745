package com.orange.otvp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the More entries (more_list_view in otvp_more). MoreContainer sets its adapter and
 * item click listener.
 */
public class MoreListView extends ListView {

	public MoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
