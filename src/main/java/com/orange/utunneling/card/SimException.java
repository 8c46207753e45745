/*
 * Base checked exception thrown by card operations; several subclasses extend it.
 */
package com.orange.utunneling.card;

public class SimException extends Exception {
    public SimException() {
        super();
    }
}
