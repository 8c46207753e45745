package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * List view displaying the TV guide theme names
 *
 */
public class TVGuideThemeListView extends OTVPViewBase {

	private ArrayList themeNames;
	private TextItemAdapter adapter;

    /**
     * Constructor
     * 
     * @param context the Android context
     * @param attrs the attributes
     */
    public TVGuideThemeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @see android.view.ViewGroup#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();

    	// A new adapter is built on every attach and is filled from the database below.
    	adapter = new TextItemAdapter(getContext().getApplicationContext());
    	// The list is kept across attaches and is cleared, so re-attaching does not duplicate
    	// names.
    	if (themeNames == null) {
    		themeNames = new ArrayList();
    	} else {
    		themeNames.clear();
    	}

		TvDatabase dbHandler = new TvDatabase(getContext().getApplicationContext());
		dbHandler.openDatabase("epgdatabase.db");
		
    	Cursor cursor = TvDatabase.getThematiqueNames();
    	if (cursor != null) {
    		int i = 0;
    		while (cursor.moveToNext()) {
    			String name = cursor.getString(0);
    			// i always equals the current size, so each name is appended in cursor order.
    			themeNames.add(i, name);
    			i++;
    		}
    		cursor.close();
    	}
    	themeNames.trimToSize();
		// The database is closed only after the cursor has been fully read.
		dbHandler.closeDatabase();
        
        adapter.setTexts(themeNames.toArray());
        setAdapter(adapter);

        //Disable view cache
    	setScrollingCacheEnabled(false);
    }
    
    /**
     * @see android.view.View#onDetachedFromWindow()
     */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		adapter.noOp();
	}
	
	/**
	 * Returns the name for a given index
	 *
	 * @param index index in the list
	 * @return name at the given index
	 */
	public final String getThemeName(int index) {
		// This is valid only after the first attach, when the list exists. The index matches the
		// adapter position because both come from the same list. An out-of-range index throws
		// IndexOutOfBoundsException.
		return (String)themeNames.get(index);
	}
}
