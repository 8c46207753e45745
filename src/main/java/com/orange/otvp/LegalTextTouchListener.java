package com.orange.otvp;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

/**
 * <p>Listener forwarding the URL of an item when it is touched.</p>
 */
final class LegalTextTouchListener implements View.OnTouchListener {

    /**
     * Item whose URL is forwarded on touch.
     */
    final ProgramInfo item;

    /**
     * List of VOD programs.
     */
    final TVODTableView tableView;

    /**
     * Creates the touch listener.
     * 
     * @param parentView List of VOD programs.
     * @param informativeText Item whose URL is forwarded on touch.
     */
    LegalTextTouchListener(TVODTableView parentView, ProgramInfo informativeText) {
        tableView = parentView;
        item = informativeText;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only ACTION_DOWN on an item with a non-empty URL is consumed. Other actions and empty
        // URLs return false.
        boolean result = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!TextUtils.isEmpty(item.getUrl())) {
                // The URL is stored first, so it is already set when code 1001 is sent.
                OTVPApplication.getInstance().setPendingLinkUrl(item.getUrl());
                EventHandler.getInstance().sendCode(1001);
                result = true;
            }
            break;
        }
        return result;
    }
}
