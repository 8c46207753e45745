/*
 * An IOException subtype that carries just a message.
 */
package com.orange.authentication;

import java.io.IOException;

public final class ProtocolIOException extends IOException {
    public ProtocolIOException(String message) {
        super(message);
    }
}
