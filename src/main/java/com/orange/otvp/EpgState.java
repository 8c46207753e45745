/*
 * Whether the EPG panel is hidden or expanded; EpgToggleClickListener flips between the two.
 */
package com.orange.otvp;

enum EpgState {
    HIDDEN, EXPANDED
}
