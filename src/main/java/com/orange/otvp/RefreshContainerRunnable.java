/*
 * Wraps TVODContainer.reloadChannel in a Runnable so that a channel reload can be run later.
 */
package com.orange.otvp;

final class RefreshContainerRunnable implements Runnable {
    final TVODContainer container;

    RefreshContainerRunnable(final TVODContainer c) {
        super();
        container = c;
    }

    @Override
	public final void run() {
		container.reloadChannel();
	}
}
