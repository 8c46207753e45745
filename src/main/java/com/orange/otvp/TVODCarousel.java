/*
 * A horizontal channel strip that reports a click on a channel other than the selected one to a
 * ChannelSelectionListener, stores its id in the application, and highlights the clicked child.
 * Attaching to a window makes the carousel its own item click listener, and enter and directional
 * pad keys are consumed.
 */
package com.orange.otvp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.orange.owtves.R;

public class TVODCarousel extends HorizontalListView implements AdapterView.OnItemClickListener {

	private ChannelSelectionListener itemSelectionListener;
	private String selectedChannelTitle;
	
	public TVODCarousel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Sets the delegate told of a channel click
	 *
	 * @param listener the listener
	 */
	public final void setClickListener(ChannelSelectionListener listener) {
		this.itemSelectionListener = listener;
	}
	
	@Override	
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();
		setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The tag must be a ChannelViewHolder; a child without a title is ignored.
		ChannelViewHolder holder= (ChannelViewHolder) v.getTag();
		if (holder.title == null) {
			return;
		}
		
		// selectedChannelTitle stores the title, not the id, so a second click on the same title does
		// nothing.
		if (!holder.title.equals(selectedChannelTitle)) {
			if (itemSelectionListener != null) {
				itemSelectionListener.onChannelSelected(holder.channelId, holder.title);
			}
			selectedChannelTitle = holder.title;
			OTVPApplication.getInstance().setTvodChannelId(holder.channelId);

			// Every current child is reset to the normal frame before the clicked view gets the
			// pressed frame, so only one child looks selected.
			for (int i=0; i<getChildCount(); i++) {
				View v2 = getChildAt(i);
				v2.setBackgroundResource(R.drawable.otvp_icon_frames);
			}
			v.setBackgroundResource(R.drawable.otvp_icon_frames_pressed);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true keeps these keys from reaching super.onKeyDown, so the keypad does not
		// move the selection.
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
