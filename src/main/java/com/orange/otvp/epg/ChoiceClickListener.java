/*
 * Applies the day a user picks in the day choice dialog. It adds the chosen item index as a day
 * count to the container's picker date, and only a real change is forwarded to the surface thread.
 * The dialog-closed callback runs in every case.
 */
package com.orange.otvp.epg;

import android.content.DialogInterface;

/**
 * A listener to handle date changes performed by the user.
 */
final class ChoiceClickListener implements DialogInterface.OnClickListener {

    private final Container container;

    ChoiceClickListener(final Container container) {
        this.container = container;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The item index is the day offset: picking the third item (which = 2) moves pickerDate
        // two days forward.
        container.pickerDate.addDays(which);

        // currentDate is updated only after the surface thread is told, so the comparison here
        // always checks against the last date actually shown.
        if(!container.pickerDate.equals(container.currentDate)) {
            container.surfaceThread.changeDate(container.pickerDate, ScrollOrigin.USER_ORIGINATED);

            container.currentDate.copyFrom(container.pickerDate);
            container.updateButtons(container.pickerDate);
        }

        container.onDayDialogClosed();
    }
}
