package com.orange.otvp;

/**
 * <p>Listener notified of size changes.</p>
 */
public interface DropListener {

    /**
     * Modifying the sized of an item in the list.
     * 
     * @param width New width of the item.
     * @param height New height of the item.
     */
    void onSizeChanged(int width, int height);

}
