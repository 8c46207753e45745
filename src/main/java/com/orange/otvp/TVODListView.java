/*
 * A program list that reacts to a channel selection by toggling the legal row on its program
 * adapter, adding or updating a legal-mentions footer, recoloring its dividers and loading the
 * channel logo at screen width. The program adapter is kept in a field with dataObserver
 * registered on it. setAdapter or onAttachedToWindow sets the field, and onDetachedFromWindow
 * unregisters the observer and clears it. onSelection uses programAdapter, so an adapter must be
 * set before it is called.
 */
package com.orange.otvp;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.owtves.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TVODListView extends OTVPViewBase implements SelectionListener {

	private View footerView;
	private ChannelItemView programAdapter;
	private TvodCallback pendingInfo;

    /**
     * Constructor
     * 
     * @param context the Android context
     * @param attrs the attributes
     */
	public TVODListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onSelection(int channelId, String channelName, String title, String legal, int index) {
		// Any non-null title, even an empty one, turns the legal row on; only null turns it off.
		if (title != null) {
			programAdapter.setShowLegalRow(true);
		} else {
			programAdapter.setShowLegalRow(false);			
		}
		
		if (!TextUtils.isEmpty(legal)) {
			// The footer is inflated only when no footer is present; later calls reuse footerView
			// and change only its text.
			if (getFooterViewsCount() == 0) {
				footerView = LayoutInflater.from(getContext()).inflate(R.layout.legal_mentions_footer, null);
				footerView.setBackgroundDrawable(programAdapter.createLegalBackground());
				addFooterView(footerView);
			}
			TextView legalsView = (TextView)footerView.findViewById(R.id.tvod_program_vod_footer);
			legalsView.setText(legal);
			
			footerView.setVisibility(View.VISIBLE);
		} else {
			// After removal getFooterViewsCount returns 0 again, so the next non-empty legal text
			// inflates a new footer.
			removeFooterView(footerView);
		}

		//Update color
		int alpha = getResources().getInteger(R.integer.tvod_divider_alpha);
		
    	// index is used directly as the divider color, with the resource alpha applied on top of
    	// it.
    	ColorDrawable divider = new ColorDrawable(index);
    	divider.setAlpha(alpha);
    	setDivider(divider);
    	setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_height));

    	//Update Channel large image
    	if (channelName != null) {
    		LogoImageView channelLogo = (LogoImageView)findViewById(R.id.tvod_banner_channel_logo);
			channelLogo.setFixedSize();
			channelLogo.setScaleType(ImageView.ScaleType.FIT_XY);

			// The logo box is a centered square whose side is the default display width, and the
			// same size is set as the fallback size.
			WindowManager wm = (WindowManager)OTVPApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = wm.getDefaultDisplay().getWidth();
			
    		channelLogo.setFallbackSize(screenWidth, screenWidth);
    		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(screenWidth, screenWidth);
    		layoutParam.gravity = Gravity.CENTER;
			channelLogo.loadImageWithParams(false, channelName, false, layoutParam);
			channelLogo.setVisibility(View.VISIBLE);
    	}
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (programAdapter != null) {
			programAdapter.unregisterDataSetObserver(dataObserver);
		}
		// The cast means only a ProgramTableAdapter is accepted; any other adapter throws
		// ClassCastException after super.setAdapter has already run.
		programAdapter = (ProgramTableAdapter)adapter;
		//Refresh the view when the data changes
		programAdapter.registerDataSetObserver(dataObserver);
	}

	/**
	 * @see android.view.ViewGroup#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (programAdapter == null) {
			ListAdapter adapter = getAdapter();
			// A HeaderViewListAdapter, which wraps the adapter when header or footer views exist,
			// is unwrapped so the observer goes on the program adapter itself.
			if (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
			}
			if (adapter instanceof ProgramTableAdapter) {
				programAdapter = (ProgramTableAdapter)adapter;
				programAdapter.registerDataSetObserver(dataObserver);
			}
		}
		//Disable view cache
		setScrollingCacheEnabled(false);
		//hide over-scroll glow effect
		try{
				// setOverScrollMode is found by reflection and any exception is swallowed, so
				// where it is missing the default over-scroll effect stays.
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
		// Detaching also hides the progress indicator and drops pendingInfo along with the
		// adapter.
		showProgress(false);

		//Don't use refs anymore: prevent leak
		if (programAdapter != null) {
			programAdapter.unregisterDataSetObserver(dataObserver);
		}
		programAdapter = null;
		pendingInfo = null;
	}
	
	/**
	 * Refresh list view on data change  
	 */
	DataSetObserver dataObserver = new ChannelDataObserver(this);
}
