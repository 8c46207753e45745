/*
 * Queued shutdown task: closes every registered channel and any channel attachment, then the
 * selector.
 */
package com.orange.proxy;

import android.util.Log;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;

final class CloseAllTask extends SelectorTask {

	private static final String LOG_TAG = "acme.proxy";

	@Override
	final void execute(Selector selector) throws IOException {
		for (Iterator it = selector.keys().iterator(); it.hasNext();) {
			SelectionKey key = (SelectionKey) it.next();
			// A failed close is only logged so the remaining keys still get closed.
			try {
				key.channel().close();
			} catch (IOException e) {
				Log.w(LOG_TAG, "Unable to close: " + e);
			}
			if (key.attachment() instanceof WritableByteChannel) {
				try {
					((WritableByteChannel) key.attachment()).close();
				} catch (IOException e) {
					Log.w(LOG_TAG, "Unable to close: " + e);
				}
			}
		}
		// The loop's next select then throws ClosedSelectorException, which ends the proxy thread.
		selector.close();
	}
}
