/*
 * Exposes one file's data, header and checksum as byte arrays.
 */
package com.orange.utunneling.card;

public interface SimFileData {
    byte[] getFileData();

    byte[] getFileHeader();

    byte[] getFileChecksum();
}
