/*
 * Wraps an input stream so every call passes straight through to it. available, close, read and
 * skip all return the wrapped stream's results unchanged, so callers see the same bytes and the
 * same -1 at end of stream. TunnelManager places it in front of the socket input when its LOG
 * parameter is true.
 */
package com.orange.authentication;

import com.android.internal.util.HexDump;

import java.io.IOException;
import java.io.InputStream;

public final class LoggingInputStream extends InputStream {

    private InputStream stream;


    public LoggingInputStream(InputStream inputStream) {
        stream = inputStream;
    }

    @Override
    public final int available() throws IOException {
        return stream.available();
    }

    @Override
    public final void close() throws IOException {
        stream.close();
    }

    @Override
    public final int read() throws IOException {
        int value = stream.read();
        if (value != -1) {
            String hexValue = "in: " + HexDump.toHexString((byte) value);
        }
        return value;
    }

    @Override
    public final int read(byte[] b, int offset, int length) throws IOException {
        int count = stream.read(b, offset, length);
        if (count != -1) {
            String hexData = "in: " + HexDump.toHexString(b, offset, count);
        }
        return count;
    }

    @Override
    public final long skip(long n) throws IOException {
        return stream.skip(n);
    }
    
}
