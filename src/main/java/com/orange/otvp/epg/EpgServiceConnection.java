/*
 * Links the manager to the bound service: on connection it stores the binder's service in the
 * manager and posts SERVICE_CONNECTED to its helper handler; on disconnection it clears that
 * reference.
 */
package com.orange.otvp.epg;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.orange.otvp.LocalBinder;

/** service connection class */
final class EpgServiceConnection implements ServiceConnection {
	final EpgManager manager;
	EpgServiceConnection(EpgManager manager) {
		this.manager = manager;
	}
	//! connection etablie
	@Override public final void onServiceConnected(ComponentName className, IBinder service) {
		manager.service = ((LocalBinder) service).getService();
		manager.notifyServiceConnected();
	}
	//! fin de connection
	@Override public final void onServiceDisconnected(ComponentName className) {
		// With no service, requestPrograms skips dated requests until a new connection.
		manager.service = null;
	}
}
