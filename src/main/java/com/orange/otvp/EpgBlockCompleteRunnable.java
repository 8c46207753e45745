/*
 * Runs on the UI thread after an EPG task completes. resourceType is checked when the runnable
 * runs, so leaving live mode beforehand skips the refresh.
 */
package com.orange.otvp;

final class EpgBlockCompleteRunnable implements Runnable {
    EpgBlockCompleteRunnable(EpgBlockCompleteListener epgblockcompletelistener) {
        owner = epgblockcompletelistener;
    }

    @Override
    public final void run() {
        if (owner.fragment.resourceType == 0)
            owner.fragment.updateEpgBlock();
    }

    final EpgBlockCompleteListener owner;
}
