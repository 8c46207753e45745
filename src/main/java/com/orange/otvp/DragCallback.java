package com.orange.otvp;

/**
 * <p>Callback of the drag and drop list.</p>
 */
public interface DragCallback {
}
