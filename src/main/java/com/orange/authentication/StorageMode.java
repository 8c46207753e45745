package com.orange.authentication;

/**
 * where an authentication manager keeps its session data
 */
enum StorageMode {
    /** no session data */
    NONE,
    /** start without session data, then save it in the preferences */
    ERASE,
    /** load the session data from the preferences, then save it there */
    LOAD,
    /** session data given by the configuration, reported to the listener */
    SET
}
