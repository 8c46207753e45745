package com.orange.otvp;

/**
 * <p>Listener of the button set.</p>
 */
interface ToggleStateListener {
}
