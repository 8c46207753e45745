/*
 * Card access: reports state, returns info and files, may throw SimException.
 */
package com.orange.utunneling.card;

public interface SimCard {
    SimCardState getCardType();

    SimInfo getInfo(byte[] rand) throws SimException;

    SimFileData getFiles(byte[] rand, byte[] autn) throws SimException;
}
