/*
 * SimException subtype carrying a byte array that getData returns.
 */
package com.orange.utunneling.card;

public final class SimData extends SimException {
    private byte[] data;

    public SimData() {
        super();
    }

    public final byte[] getData() {
        return data;
    }
}
