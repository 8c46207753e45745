package com.orange.otvp;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;

import com.orange.owtves.R;

/**
 * custom view to display subscriptions
 *
 */
public class SubscriptionListView extends OTVPViewBase implements ResultListener {

    /**
     * Constructor
     * 
     * @param context the Android context
     * @param attrset the attributes
     */
	public SubscriptionListView(Context context, AttributeSet attrset) {
		// Layout inflation constructor; the adapter is attached later by the caller.
		super(context, attrset);
	}
	
    /* (non-Javadoc)
     * @see android.view.ViewGroup#onAttachedToWindow()
     */
    @Override
	protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// Scrolling cache is turned off each time the view is attached.
    	setScrollingCacheEnabled(false);
	}
    
    /* (non-Javadoc)
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
    /**
     * Reload the list content
     * 
     * @param forceRefresh if true, request the content again even if data is already loaded
     */
	public final void refreshContent(boolean forceRefresh) {
		// The list must have been given its adapter through a header-wrapping list, so
		// getAdapter() returns a HeaderViewListAdapter whose wrapped adapter is a
		// SubscriptionAdapter; otherwise the casts throw.
		HeaderViewListAdapter wrapper = (HeaderViewListAdapter)getAdapter();

		SubscriptionAdapter adapter = (SubscriptionAdapter)wrapper.getWrappedAdapter();
		if (adapter != null) {
			// Already loaded data is shown without a new request unless forceRefresh is true.
			// Otherwise the progress stays visible until onResult hides it.
			if (adapter.hasData() && !forceRefresh) {
				updateEmptyState();
			} else {
				showProgress(true);
				EventHandler.getInstance().sendDetail(this);				
			}
		}
	}

	/**
	 * Set view content based on data set content 
	 */
	final void updateEmptyState() {
		boolean hasPayX = false;

		//get the header wrapper adapter
		HeaderViewListAdapter wrapper = (HeaderViewListAdapter)getAdapter();

		//get the base list adapter
		SubscriptionAdapter baseAdapter = (SubscriptionAdapter)wrapper.getWrappedAdapter();
		if (baseAdapter == null) {
			return;
		}

		// The cursor is reloaded before counting, so the count below reflects the latest stored
		// data.
		baseAdapter.reloadCursor();

		int count = baseAdapter.getCount();
		// With no rows, the error text is shown and the list is hidden.
		if (count <= 0) {
			//Lookup for info view
			View tv = getRootView().findViewById(R.id.subscription_error_textview);
			tv.setVisibility(View.VISIBLE);

			tv = getRootView().findViewById(R.id.subscription_list);
			tv.setVisibility(View.GONE);
		} else {
			// All three conditions must hold before this screen steps back instead of listing.
			if (baseAdapter.hasPayXItem() && 
					AppPreferences.getInstance().isPaygAllowed() &&
					AppPreferences.getInstance().isExcludedProgram(baseAdapter.getPackId())) {
				hasPayX = true;
			}

			if (hasPayX) {
				setVisibility(View.GONE);
				EventHandler.getInstance().sendPlayPendingChannel();
			} else if (count == 1) {
				showList();					
				EventHandler.getInstance().sendRefreshSubscriptions();
			} else {
				showList();

				// The views are redrawn here only when the adapter reports no data change.
				if (!baseAdapter.refreshIfChanged()) {
					invalidateViews();
					requestLayout();
				}
			}
		}
	}
	
    /*
     * (non-Javadoc)
     * @see com.orange.otvp.ResultListener#onResult(int, android.os.Bundle)
     */
    @Override
	public final void onResult(int tag, Bundle result) {
    	// The progress is hidden for every tag, including tags that trigger no further action.
    	showProgress(false);
    	
		// Tag 12 is forwarded as code 12 before the list refresh is queued.
		if (tag == 12) {
			EventHandler.getInstance().sendCode(12);
		}

		// post() runs the refresh on the UI thread after this callback returns, whatever thread
		// delivered the result.
		post(new ListRefreshRunnable(this));
	}
    
    /* (non-Javadoc)
     * 
     * @see com.orange.otvp.ResultListener#onError(int)
     */
    @Override
	public final void onError(int code) {
		//Not used for now
	}
    
    /**
     * This is the inverse of the empty state: the error text is hidden and the list is shown.
     */
    private void showList() {
		//Lookup for error textview
		View tv = getRootView().findViewById(R.id.subscription_error_textview);
		tv.setVisibility(View.GONE);

		tv = getRootView().findViewById(R.id.subscription_list);
		tv.setVisibility(View.VISIBLE);
    }
}
