package com.orange.otvp.epg;

/**
 * Enum type defining all possible message types handled by the Container handler.
 */
public enum SpinnerMessageType {
    /**
     * ContainerHandler maps msg.what through container.messageTypes, so senders and that table
     * must agree on the order.
     */
    START_SPINNER,
    STOP_SPINNER,
    LAUNCH_CHANNEL,
    PROGRAM_DIALOG
}
