/*
 * Work with no arguments that ScheduledTask runs on its Timer thread.
 */
package com.orange.otvp;

interface TaskCallback {
	void call();

}
