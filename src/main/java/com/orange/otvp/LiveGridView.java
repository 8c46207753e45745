/*
 * Shows channels as a three-column grid fed by a LiveChannelAdapter that is built when the view is
 * attached and closed when it is detached. A ScheduledTask calls call() every 60 seconds, first
 * with no delay; call() posts a LiveGridRefreshTask to the view's message queue, and
 * refreshChannels reloads the adapter cursors, refreshes the views and selects the current
 * channel.
 */
package com.orange.otvp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import com.orange.owtves.R;

/**
 * Grid view of channels.
 *
 */
public class LiveGridView extends OTVPViewBaseGrid implements TaskCallback {
	private ScheduledTask refreshTimer;
	LiveChannelAdapter channelAdapter;
	
	public LiveGridView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Reloads the channels and selects the current one.
	 */
	void refreshChannels() {
		if(channelAdapter!=null) {
			channelAdapter.loadCursors(AppPreferences.getInstance().isUnsubscribedChannelsFiltered());
			channelAdapter.refreshIfChanged();
			invalidateViews();
			requestLayout();
			int position = channelAdapter.findChannelPosition(OTVPApplication.getInstance().getCurrentChannel());
			// A negative position means the current channel was not found, and the selection is
			// left unchanged.
			if(position>=0) {
				setSelection(position);
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setOnItemClickListener(itemClickListener);
		channelAdapter = new LiveChannelAdapter(getContext());
		setAdapter(channelAdapter);
		setNumColumns(3);
		setScrollingCacheEnabled(false);	
		setSelector(getContext().getResources().getDrawable(R.drawable.list_selector_background));
		// Any timer left from an earlier attach is cancelled first, so a reattach does not leave
		// two timers running.
		cancelRefresh();
		refreshTimer = new ScheduledTask();
		// Delay 0 and period 60000 ms: one refresh at once, then one each minute.
		refreshTimer.schedulePeriodic(this, 0, 60000);
		// setOverScrollMode is looked up by reflection so older platforms without it keep working
		try {
			Class cls =  getClass();
			final java.lang.reflect.Method setOverScrollMode = cls.getMethod("setOverScrollMode", int.class);
			
			setOverScrollMode.invoke(this, cls.getField("OVER_SCROLL_NEVER").get(cls));
		} catch(Exception e) {
			
		}
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cancelRefresh();
		// After the database is closed the adapter is cleared, so a late call() or refreshChannels
		// does nothing.
		channelAdapter.closeDatabase();
		channelAdapter = null;
	}
	
	private void cancelRefresh() {
		if(refreshTimer!=null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	private final AdapterView.OnItemClickListener itemClickListener = new LiveGridItemClickListener(this);
	
	
	@Override
	public final void call() {
		if(channelAdapter!=null) {
			// The refresh is posted rather than run here, so it runs on the thread that owns the
			// view.
			final Runnable refreshEpg = new LiveGridRefreshTask(this);
			post(refreshEpg);
		}			
	}	
	
}
