/*
 * An I/O error that carries a string code beside its message. toString joins them, so code "404"
 * with message "missing" gives "404: missing".
 */
package com.orange.authentication;

import java.io.IOException;

/**
 * I/O exception with an error code
 */
public final class CodedIOException extends IOException {
    private final String code;


    public CodedIOException(String errorCode, String message) {
        super(message);
        code = errorCode;
    }

    @Override
    public final String toString() {
        return code + ": " + getMessage();
    }
    
}
