/*
 * Card info made of a slot number and a serial number.
 */
package com.orange.utunneling.card;

public interface SimInfo {
    int getSlot();
    long getSerialNumber();
}
