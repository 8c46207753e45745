package com.orange.otvp;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Channel chooser grid. It fixes a 3-column layout with side margins proportional to its width and
 * forwards clicks to the delegate.
 */
public class TVODChannelGridView extends GridView implements AdapterView.OnItemClickListener {

	private int numColumns = 3;
	/**
	 * The margin ratios are fractions of the measured width, one for each side.
	 */
	private float leftMarginRatio = 0.1f;
	private float rightMarginRatio = 0.1f;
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
	public TVODChannelGridView(Context context, AttributeSet attrs) {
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
		// The adapter must not be null, because the observer is registered on it right away.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		super.setAdapter(adapter);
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
		setGravity(Gravity.CENTER);
		setNumColumns(numColumns);
		setOnItemClickListener(this);
		//Disable view cache
		setScrollingCacheEnabled(false);
		//hide over-scroll glow effect
		try{
				// The method and constant are looked up by reflection. Where they are missing, the
				// exception is swallowed and the over-scroll glow stays.
				Class clazz= GridView.class;
				Method declaredMethod= clazz.getMethod("setOverScrollMode", Integer.TYPE);
				Field field= clazz.getField("OVER_SCROLL_NEVER");
				int overScrollMode= field.getInt(null);
				declaredMethod.invoke(this, overScrollMode);
		}catch(Exception e){
			//do nothing
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		//Compute columns width and padding
		int gwidth = getMeasuredWidth();
		// Example: a width of 1000 gives margins of 100 + 100, and (1000 - 200) / 3 = 266 per
		// column. Integer division leaves 2 px unused.
		setColumnWidth((gwidth - (int)(gwidth * (leftMarginRatio + rightMarginRatio))) / numColumns);
		// The padding matches the margins used above, so the columns fill the space between them.
		setPadding((int)(gwidth * leftMarginRatio), 0, (int) (gwidth * rightMarginRatio), 0);
	}
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// This resets the flag that TVODContainer sets to true when it registers on attach.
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
		// The tag must be a ChannelViewHolder. Without a listener, the click is ignored and the
		// catch-up channel id is not updated.
		ChannelViewHolder holder= (ChannelViewHolder) v.getTag();
		if (clickListener != null) {
			clickListener.onChannelSelected(holder.channelId, holder.title);
			OTVPApplication.getInstance().setTvodChannelId(holder.channelId);
		}
    }
		
	/**
	 * Refresh list view on data change  
	 */
	DataSetObserver dataObserver = new GridDataObserver(this);
}
