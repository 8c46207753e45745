/*
 * When Watch is pressed on a reminder alert, clears reminder state and opens the reminder's
 * channel through ReminderManager's static methods.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class ReminderWatchListener implements DialogInterface.OnClickListener {
    final ReminderManager manager;
    final ReminderItem reminder;

    ReminderWatchListener(ReminderManager manager, ReminderItem reminder) {
        this.manager = manager;
        this.reminder = reminder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String message = "Watch clicked, activity.class=" + ReminderManager.alertActivity.getClass().getName();
        // Reset runs before openChannel, the same order the player uses for code 4.
        ReminderManager.reset();
        ReminderManager.openChannel(this.reminder.channelId);
    }
}
