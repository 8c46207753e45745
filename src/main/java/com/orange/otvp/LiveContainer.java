/*
 * Hosts the live screen: when attached it shows or hides the unlimited-channels header according
 * to the preference, builds an EpgDay for the current time and posts refreshTask to run 5 seconds
 * later. Detaching removes any pending refreshTask, so it does not run on a detached view.
 */
package com.orange.otvp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.orange.owtves.R;

public class LiveContainer extends FrameLayout {
	com.orange.otvp.epg.EpgDay timeline;
	Runnable refreshTask = new EpgRefreshTask(this);
	
	public LiveContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}		
	
	@Override
	protected void onAttachedToWindow() {				
		if(AppPreferences.getInstance().isUnlimitedChannelIndicator()) {
			findViewById(R.id.header_unlimited_channels).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.header_unlimited_channels).setVisibility(View.GONE);
		}
		timeline = new com.orange.otvp.epg.EpgDay(getContext(), System.currentTimeMillis());
		postDelayed(refreshTask, 5000);
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(refreshTask);
		super.onDetachedFromWindow();
	}
}
