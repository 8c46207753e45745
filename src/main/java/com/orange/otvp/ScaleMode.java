/*
 * Video scaling choice, NORMAL or MOVIE, toggled by a double tap and by the mode button.
 */
package com.orange.otvp;

public enum ScaleMode {
    NORMAL, MOVIE
}
