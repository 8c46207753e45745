/*
 * Gives each ReminderDisplayMode a fixed case number, 1 for SHOW_NOTIFICATION and 2 for
 * SHOW_ALERT_DIALOG, indexed by ordinal, so switches on it are unaffected by enum order.
 */
package com.orange.otvp;

final class ReminderDisplayModeSwitchMap {
    static final int[] $SwitchMap$com$orange$otvp$ReminderDisplayMode = new int[ReminderDisplayMode.values().length];

    static {
        try {
            $SwitchMap$com$orange$otvp$ReminderDisplayMode[ReminderDisplayMode.SHOW_NOTIFICATION.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$ReminderDisplayMode[ReminderDisplayMode.SHOW_ALERT_DIALOG.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {

        }

    }
}
