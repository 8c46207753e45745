/*
 * Two ways a reminder can be shown: notification or alert dialog.
 */
package com.orange.otvp;

public enum ReminderDisplayMode {
    SHOW_NOTIFICATION,
    SHOW_ALERT_DIALOG
}
