package com.orange.otvp;

/**
 * Overlay layout state read by gesture and timer code; OverlayRunnable hides the overlay only in
 * OVERLAY.
 */
public enum LayoutMode {
    NORMAL, OVERLAY
}
