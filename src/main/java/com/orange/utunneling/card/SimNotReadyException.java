/*
 * Final SimException subtype that carries nothing beyond its own type.
 */
package com.orange.utunneling.card;

public final class SimNotReadyException extends SimException {
    public SimNotReadyException() {
        super();
    }
}
