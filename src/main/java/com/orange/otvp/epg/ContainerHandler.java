/*
 * Runs container-side UI work posted as messages: starting and stopping spinner animations, and
 * opening the program popup. Messages identify their kind by ordinal, which is looked up in
 * container.messageTypes. Any kind without a case, LAUNCH_CHANNEL included, is ignored.
 */
package com.orange.otvp.epg;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;

/**
 * Class handling spinner and program dialog messages for the Container.
 */
final class ContainerHandler extends Handler {

    private final Container container;

    ContainerHandler(final Container container) {
        // The no-argument Handler constructor binds to the looper of the thread that creates this
        // object, so messages run on that thread.
        super();
        this.container = container;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void handleMessage(final Message msg) {
        // msg.what must be a valid index into messageTypes; any other value throws.
        switch(container.messageTypes[msg.what]) {
        case START_SPINNER:
            ((AnimationDrawable) msg.obj).start();
            break;
        case STOP_SPINNER:
            ((AnimationDrawable) msg.obj).stop();
            break;
        case PROGRAM_DIALOG:
            final Program p = (Program) msg.obj;
            // The selection is stored before the popup opens, so listeners such as
            // ReminderClickListener can read selectedProgram while it is shown.
            container.selectedProgram = p;
            container.selectedChannelId = (int) p.channelId;
            // arg1/arg2 carry the popup's x and y position.
            final int x = msg.arg1;
            final int y = msg.arg2;
            container.showProgramPopup(p, x, y);
            break;
        default:
            break;
        }
    }
}
