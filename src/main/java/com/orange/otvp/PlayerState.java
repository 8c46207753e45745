package com.orange.otvp;

/**
 * The enum PlayerState defines the different states a VideoFlow object goes through 
 * during its life-cycle.
 */
enum PlayerState
{
    /**
     * setState ignores a change to the same state, so listeners never get equal old and new
     * states. CONNECTING, SUSPENDING, STOPPING, TIMEOUT, ERROR and PLAYBACK have side effects
     * there.
     */
    NULL,         // initial state
    CONNECTING,   // transient state.
    BUFFERING,    // currently buffering
    PLAYBACK,     // playback has started
    ERROR,        // some type of error occurred
    SUSPENDING,   // transient state indicating that the player is shutting down
    RESUMING,     // transient state indicating that the player is starting up
    STOPPING,     // transient state indicating that the player has stopped
    TVODSTOPPING, // transient state indicating that the player has stopped (TVOD)
    TIMEOUT,      // failure to connect in time
    PAUSING       // the player is paused
    ;
}
