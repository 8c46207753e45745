package com.orange.otvp;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.orange.owtves.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * List view displaying TVOD episodes
 *
 */
public class TVODEpisodesListView extends OTVPViewBase {
    /**
     * Constructor
     * 
     * @param context the Android context
     * @param attrs the attributes
     */
	public TVODEpisodesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Set the divider color
     * 
     * @param color the new color
     */
    public final void setDividerColor(int color) {
    	// The alpha comes from resources and is applied to the ColorDrawable on a 0 to 255 scale.
    	int height = getResources().getDimensionPixelSize(R.dimen.divider_height);
    	int alpha = getResources().getInteger(R.integer.tvod_divider_alpha);
    	
    	ColorDrawable divider = new ColorDrawable(color);
    	divider.setAlpha(alpha);
    	setDivider(divider);
    	setDividerHeight(height);
    }

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (episodeAdapter == null && getAdapter() instanceof ChannelItemView) {
			episodeAdapter = (ChannelItemView)getAdapter();
			episodeAdapter.registerDataSetObserver(dataObserver);
		}
		//Disable view cache
		setScrollingCacheEnabled(false);
		//hide over-scroll glow effect
		try{
				// This is resolved by reflection. A missing method or field is ignored and the
				// default over-scroll mode remains.
				Class clazz= ListView.class;
				Method declaredMethod= clazz.getMethod("setOverScrollMode", Integer.TYPE);
				Field field= clazz.getField("OVER_SCROLL_NEVER");
				int overScrollMode= field.getInt(null);
				declaredMethod.invoke(this, overScrollMode);
		}catch(Exception e){
			//do nothing
		}
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		// The observer registered in setEpisodesAdapter is removed here and the field is
		// cleared.
		super.onDetachedFromWindow();
		if (episodeAdapter != null) {
			episodeAdapter.unregisterDataSetObserver(dataObserver);
		}

		//Don't use refs anymore: prevent leak
		episodeAdapter = null;
	}
	
	/**
	 * Set list view adapter and keep a handle on it
	 *
	 * @param adapter the list adapter to use for the ListView
	 */
	public final void setEpisodesAdapter(CachedAdapter adapter) {
		// The adapter must also be a ChannelItemView, or the cast throws after the list has
		// already taken it.
		if (episodeAdapter != null) {
			episodeAdapter.unregisterDataSetObserver(dataObserver);
		}
		super.setAdapter(adapter);
		//Refresh the view when the data changes
		episodeAdapter = (ChannelItemView)adapter;
		episodeAdapter.registerDataSetObserver(dataObserver);
	}
	
	private ChannelItemView episodeAdapter;
	
	/**
	 * Refresh list view on data change  
	 */
	DataSetObserver dataObserver = new EpisodesDataObserver(this);
}
