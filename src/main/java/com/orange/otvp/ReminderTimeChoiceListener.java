/*
 * Schedules a reminder for a program with the option checked in a single-choice dialog list. The
 * checked position indexes the choices list, and its Integer entry goes to scheduleReminder.
 */
package com.orange.otvp;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.orange.otvp.epg.Program;

import java.util.List;

final class ReminderTimeChoiceListener implements DialogInterface.OnClickListener {
    final ReminderManager manager;
    final Program program;
    final List choices;

    ReminderTimeChoiceListener(ReminderManager manager, Program program, List choices) {
        this.manager = manager;
        this.program = program;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // List positions must line up with choices; with nothing checked the position is -1 and
        // get throws IndexOutOfBoundsException.
        int checkedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
        this.manager.scheduleReminder(this.program, ((Integer)this.choices.get(checkedPosition)).intValue());
    }
}
