/*
 * Callback held by a Request: a status with an optional Bundle, or an error code.
 */
package com.orange.otvp;

import android.os.Bundle;

public interface ResultListener {
	public void onResult(int statusCode, Bundle params);
	public void onError(int errorCode);
}
