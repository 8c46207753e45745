/*
 * Handles a tap on a tab: if the current tab differs from this listener's tab, it switches the
 * TabHost to tabIndex; if it is already current, EventHandler reopens that screen by its lowercase
 * tag.
 */
package com.orange.otvp;

import android.view.View;

final class TabClickListener implements View.OnClickListener {
    final OrangeTVPlayer player;
    final TabInfo tab;
    final int tabIndex;

    TabClickListener(OrangeTVPlayer player, TabInfo tab, int tabIndex) {
        this.player = player;
        this.tab = tab;
        this.tabIndex = tabIndex;
    }

    @Override
    public final void onClick(View view) {
        // Both sides are lowercased, so tag "Guide" matches a screen whose toString is "GUIDE".
        if(!this.player.getTabHost().getCurrentTabTag().toLowerCase().equals(this.tab.screen.toString().toLowerCase())) {
            this.player.getTabHost().setCurrentTab(this.tabIndex);
        } else {
            EventHandler handler = EventHandler.getInstance();
            String tag = this.player.getTabHost().getCurrentTabTag().toLowerCase();
            handler.sendOpenScreenByName(tag);
        }

    }
}
