package com.orange.otvp;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Phone counterpart of TVODChannelGridView. It is a single-column channel chooser that forwards
 * clicks to the delegate.
 */
public class TVODChannelListView extends ListView implements AdapterView.OnItemClickListener {

	private ChannelSelectionListener clickListener;
	private ListAdapter adapter;

	/**
	 * Resets the event handler flag
	 */
	static void clearFlag() {
		EventHandler.getInstance().sendLoading(false);
	}

    /**
     * Constructor
     * 
     * @param context the Android context
     * @param attrs the attributes
     */
	public TVODChannelListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the click listener delegate
	 *
	 * @param listener the listener
	 */
	public final void setClickListener(ChannelSelectionListener listener) {
		this.clickListener = listener;
	}
	
	/**
	 * @see android.widget.AbsListView#setAdapter(android.widget.ListAdapter)
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		// A null adapter is not accepted, because the observer is registered on it right away.
		this.adapter = adapter;
		//Refresh the view when the data changes
		this.adapter.registerDataSetObserver(dataObserver);
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.adapter == null && getAdapter() != null) {
			this.adapter = getAdapter();
			this.adapter.registerDataSetObserver(dataObserver);
		}
		setOnItemClickListener(this);
		//Disable view cache
		setScrollingCacheEnabled(false);
		//hide over-scroll glow effect
		try{
				// This is resolved by reflection. If the method or field is missing, the exception
				// is swallowed and the glow is left as is.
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
		super.onDetachedFromWindow();

		// This clears the flag that TVODContainer sets to true when it registers on attach.
		EventHandler.getInstance().sendLoading(false);

		//Don't use refs anymore
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = null;
	}

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		// The tag must be a ChannelViewHolder. Clicks are dropped when no delegate is set.
		ChannelViewHolder holder= (ChannelViewHolder) v.getTag();
		if (clickListener != null) {
			clickListener.onChannelSelected(holder.channelId, holder.title);
			OTVPApplication.getInstance().setTvodChannelId(holder.channelId);
		}
    }
		
	/**
	 * Refresh list view on data change  
	 */
	DataSetObserver dataObserver = new ListDataObserver(this);
}
