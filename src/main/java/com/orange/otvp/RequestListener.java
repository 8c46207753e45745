package com.orange.otvp;

import android.os.Bundle;

/**
 * Callback with two forms, one also carrying a bundle of returned data.
 */
interface RequestListener {
	void onEvent(Request request, int event, Bundle returnData);
	void onEvent(Request request, int event);
}
