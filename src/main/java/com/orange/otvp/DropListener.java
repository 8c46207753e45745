package com.orange.otvp;

/**
 * <p>Listener notified when a dragged item is dropped.</p>
 */
public interface DropListener {

    /**
     * Moves an item of the list.
     * 
     * @param from Position the item was dragged from.
     * @param to Position it was dropped at.
     */
    void onDrop(int from, int to);

}
