/*
 * Possible card states: absent, error, unknown, or one of four kinds.
 */
package com.orange.utunneling.card;

public enum SimCardState {
    ABSENT,
    ERROR,
    UNKNOWN,
    SIM,
    USIM,
    RUIM,
    CSIM
}
