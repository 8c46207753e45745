/*
 * When run, refreshes the fragment's EPG block only while resourceType is 0, the value the live
 * path sets.
 */
package com.orange.otvp;

final class DelayedStartRunnable implements Runnable {
    DelayedStartRunnable(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void run() {
        if (fragment.resourceType == 0) {
            fragment.updateEpgBlock();
        }
    }

    final PlaybackFragment fragment;
}
