/*
 * Two-value lifecycle state passed to StateListener.onStateChanged: IDLE or ACTIVE.
 */
package com.orange.otvp;

public enum ActivityState {
    IDLE, ACTIVE
}
