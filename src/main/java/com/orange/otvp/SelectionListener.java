package com.orange.otvp;

/**
 * Reports a selected entry by index, together with its text, id and payload size.
 */
public interface SelectionListener {
	void onSelection(int index, String title, String tooltip, String id, int payloadSize);
}
