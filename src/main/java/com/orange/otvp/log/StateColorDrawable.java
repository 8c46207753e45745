/*
 * Layer drawable tinted by press state: onStateChange applies the pressed colour (white) while
 * pressed and the normal colour (black unless setNormalColor changes it) otherwise, using SRC_ATOP
 * over all layers.
 */
package com.orange.otvp.log;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public final class StateColorDrawable extends LayerDrawable {

	private int normalColor, pressedColor;

	public StateColorDrawable(Drawable[] layers) {
		super(layers);
		this.normalColor = Color.BLACK;
		this.pressedColor = Color.WHITE;

	}

	public final void setNormalColor(int normalColor) {
		this.normalColor = normalColor;
	}

	@Override
	protected final boolean onStateChange(int[] state) {
		// A pressed entry anywhere in the array selects the pressed colour. An empty array
		// leaves the filter unchanged.
		boolean isPressed = false;
		for (int tempState : state) {
			if (tempState == android.R.attr.state_pressed) {
				isPressed = true;
			}
		}
		if (state.length > 0) {
			super.setColorFilter(isPressed ? pressedColor : normalColor, PorterDuff.Mode.SRC_ATOP);
		}
		return super.onStateChange(state);
	}

	@Override
	public final boolean isStateful() {
		// Always true, so views forward their state changes to onStateChange.
		return true;
	}
}
