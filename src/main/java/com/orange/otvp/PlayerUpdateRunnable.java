/*
 * Refreshes TVOD progress and then the current part, on the UI thread. It runs only when the
 * player and the EPG database exist, resourceType is 1 and the player is not PAUSING.
 */
package com.orange.otvp;

final class PlayerUpdateRunnable implements Runnable {
    PlayerUpdateRunnable(PlayerUpdateListener playerupdatelistener) {
        owner = playerupdatelistener;
    }

    @Override
    public final void run() {
        if (owner.fragment.player != null && owner.fragment.epgDatabase != null && owner.fragment.resourceType == 1 && owner.fragment.player.getState() != PlayerState.PAUSING) {
            owner.fragment.updateTvodProgress();
            owner.fragment.updateTvodPart();
        }
    }

    final PlayerUpdateListener owner;
}
