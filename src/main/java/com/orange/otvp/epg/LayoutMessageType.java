package com.orange.otvp.epg;

/**
 * Enum type defining all possible message types handled by the surface thread.
 *
 */
enum LayoutMessageType {
    /**
     * SurfaceMessageHandler maps msg.what through messageTypes. REMOVE_ALL_PROGRAMS has no case
     * there and is ignored.
     */
    CREATE_LAYOUT,
    ON_LAYOUT,
    DISPATCH_TOUCH_EVENT,
    SET_REFERENCE_TIME,
    REMOVE_ALL_PROGRAMS,
    CHANGE_DATE,
    SET_CURRENT_TIME,
    SCROLL_BY,
    SCROLL_FINISH,
    SCROLL_FLING,
    DRAW,
    NOW,
    TONIGHT,
    PROGRAM_MAP_CHANGED
}
