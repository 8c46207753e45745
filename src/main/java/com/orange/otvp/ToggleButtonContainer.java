/*
 * Makes two toggle buttons act as an exclusive pair. On attach it finds both buttons and gives
 * each a click listener that is constructed with this container. selectFirst and selectSecond
 * check one button and uncheck the other.
 */
package com.orange.otvp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.orange.owtves.R;

public class ToggleButtonContainer extends LinearLayout{
	private ToggleButton firstToggle;
	private ToggleButton secondToggle;
	/**
	 * Null until set from outside.
	 */
	ToggleStateListener listener = null;
	
	public ToggleButtonContainer(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		firstToggle = (ToggleButton) findViewById(R.id.togglebutton1);
		secondToggle = (ToggleButton) findViewById(R.id.togglebutton2);
		firstToggle.setOnClickListener(new ToggleOnClickListener(this));
		secondToggle.setOnClickListener(new ToggleOffClickListener(this));
	}
	
	public final void selectFirst(){
		// Before the first attach both fields are null, so these calls do nothing.
		if (firstToggle != null && secondToggle != null){
			firstToggle.setChecked(true);
			secondToggle.setChecked(false);
		}
	}
	
	public final void selectSecond(){
		if (firstToggle != null && secondToggle != null){
			firstToggle.setChecked(false);
			secondToggle.setChecked(true);
		}
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
	}
}
