package com.orange.otvp.epg;

/**
 * Enum type representing the EPG view orientation.
 *
 */
enum Orientation {
    HORIZONTAL,
    VERTICAL
}
