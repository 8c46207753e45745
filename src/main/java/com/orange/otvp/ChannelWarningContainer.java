package com.orange.otvp;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orange.owtves.R;

/**
 * Container for the adult channel price warning.
 * 
 */
public class ChannelWarningContainer extends RelativeLayout implements View.OnClickListener {
	/**
	 * Stays empty until populate runs, so analytics events logged before then carry an empty
	 * screen id.
	 */
	private String screenId = "";
	private String warningType;

	public ChannelWarningContainer(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Sets up the views from the given bundle.
	 */
	public final void populate(final Bundle bundle) {
		String info = bundle.getString("channel_warning_text");

		warningType = bundle.getString("warningType");

		// Split the requested message into 2 parts, splicing by the token [-].
		// If the token is present, text to the left will be displayed in the
		// main view, text to the right in the legal text view. If the token is not present, the
		// whole string will be displayed in the main view.
		if (info != null) {
			int space = info.indexOf("[-]");
			
			// Splits only when "[-]" has text on both sides; at index 0 or at the very end, the
			// whole string, token included, goes to the main view. Example: "Price[-]Legal" gives
			// space 5, and 5 + 3 < 13, so the parts are "Price" and "Legal".
			if (space > 0 && space + 3 < info.length()) {
				((TextView) findViewById(R.id.warning_adult_price_text)).setText(info.substring(0, space));
				((TextView) findViewById(R.id.warning_adult_price_legal_text)).setText(info.substring(space + 3));
			} else {
				((TextView) findViewById(R.id.warning_adult_price_text)).setText(info);
			}
		}

		screenId = AppPreferences.getInstance().getTabInfo(bundle.getString("screen_id")).trackingName;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		((Button) findViewById(R.id.warning_adult_price_approve_button)).setOnClickListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onClick(final View v) {
		int offset;
		
		try {
			// A missing (null) or non-numeric warningType throws NumberFormatException, so the
			// offset falls back to 0.
			offset = Integer.parseInt(warningType);
		} catch (NumberFormatException e) {
			offset = 0;
		}
		
		EventHandler.getInstance().sendPlayLiveVideo(offset);
		StatEnabler.getInstance().logEvent("adult_warning", "OK", screenId);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;

		// Back counts as cancelling the warning: a retry is sent and logged as "cancel"; other
		// keys except the D-pad and enter return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			EventHandler.getInstance().sendBackOrAskQuit();
			StatEnabler.getInstance().logEvent("adult_warning", "cancel", screenId);
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			// Consume these events
			handled = true;
		}

		return handled;
	}
}
