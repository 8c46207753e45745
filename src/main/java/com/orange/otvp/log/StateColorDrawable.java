package com.orange.otvp.log;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public final class StateColorDrawable extends LayerDrawable {

	/**
	 * Defaults are black when not pressed and white when pressed.
	 */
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
		// Each state overwrites the filter, so the last entry decides the colour. An empty array
		// leaves the filter unchanged.
		for (int tempState : state) {
			if (tempState == android.R.attr.state_pressed) {
				super.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
			} else {
				super.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
			}
		}
		return super.onStateChange(state);
	}

	@Override
	public final boolean isStateful() {
		return true;
	}
}
