package com.orange.otvp.epg;

/**
 * Enum type defining all possible origins for a scrolling operation.
 */
public enum ScrollOrigin {
    /**
     * For CHANGE_DATE, msg.arg1 indexes scrollOrigins. USER keeps the scrolled time offset, while
     * SYSTEM jumps to the current time.
     */
    USER_ORIGINATED,
    SYSTEM_ORIGINATED
}
