/*
 * Opens a program's link on touch. On ACTION_DOWN with a non-empty URL, it stores that URL as
 * pending in the application and sends event code 1001 through EventHandler.
 */
package com.orange.otvp;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

final class LinkTouchListener implements View.OnTouchListener {
    final TVODContainer container;
    final ProgramInfo link;

    LinkTouchListener(final TVODContainer container, final ProgramInfo link) {
        this.container = container;
        this.link = link;
    }

    @Override
	public final boolean onTouch(final View arg0, final MotionEvent arg1) {
		boolean consumeEvent = false;
		if (arg1.getAction() == MotionEvent.ACTION_DOWN) {	
			if (!TextUtils.isEmpty(link.getUrl())) {
				OTVPApplication.getInstance().setPendingLinkUrl(link.getUrl());
				EventHandler.getInstance().sendCode(1001);
				consumeEvent = true;
			}
		}
		// The event is consumed only when a link was sent. Other actions and empty URLs return
		// false, so the view handles them as usual.
		return consumeEvent;
	}
}
