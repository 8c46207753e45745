package com.orange.authentication;

/**
 * the authentication method used
 */
public enum AuthMethod {
    UNKNOWN,
    TOKEN,
    UTUNNELING,
    USSOG4
}
