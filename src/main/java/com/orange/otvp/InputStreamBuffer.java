/*
 * Reads an input stream completely into memory, once, inside the constructor. openCopy() can then
 * replay the content any number of times, and each call returns an independent stream over a new
 * array copy. If a read error occurs, reading stops without any signal and only the bytes read
 * before the error are kept.
 */
package com.orange.otvp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InputStreamBuffer {

    private InputStream source;
    private ByteArrayOutputStream buffer;

    public InputStreamBuffer(final InputStream source) {
        buffer = new ByteArrayOutputStream();
        this.source = source;
        try {
            readAll();
        } catch (IOException e) {
            // Do nothing
        }
    }

    /**
     * Reads in chunks of up to 1024 bytes until read() returns -1, appending exactly the number of
     * bytes each call reports.
     */
    private int readAll() throws IOException {
        int count = 0;
        int size = 1024;
        byte[] bytes = new byte[size];
        while (true) {
            int read = source.read(bytes);
            if (-1 == read) {
                break;
            }
            count += read;
            buffer.write(bytes, 0, read);
        }
        return count;
    }

    public InputStream openCopy() {
        return new ByteArrayInputStream(buffer.toByteArray());
    }

}
