/*
 * Keeps the guide's clock current: each run stamps the system time, passes it to the surface
 * thread when one exists, and refreshes the date buttons. It then reposts the container's clock
 * tick task.
 */
package com.orange.otvp.epg;

/**
 * Periodic task refreshing the current time and the date buttons every 5 seconds.
 */
final class ScrollTickRunnable implements Runnable {

    private final Container container;

    ScrollTickRunnable(final Container container) {
        this.container = container;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void run() {
        container.now = System.currentTimeMillis();
        // The surface thread may not exist yet; the button refresh below still runs.
        if(container.surfaceThread != null) {
            container.surfaceThread.setCurrentTime(container.now);
        }
        container.updateButtons(container.currentDate);
        // Reposting container.clockTickTask after the work keeps the cycle going at 5000 ms
        // intervals.
        container.postDelayed(container.clockTickTask, 5000L);
    }
}
