/*
 * Wraps another output stream and passes each write, flush and close straight to it, logging each
 * written byte or byte range in hex at verbose level under the tag orange.authentication.manager.
 */
package com.orange.authentication;

import android.util.Log;

import com.android.internal.util.HexDump;

import java.io.IOException;
import java.io.OutputStream;

public final class LoggingOutputStream extends OutputStream {

    private OutputStream stream;


    public LoggingOutputStream(OutputStream outputStream) {
        stream = outputStream;
    }

    @Override
    public final void close() throws IOException {
        stream.close();
    }

    @Override
    public final void flush() throws IOException {
        stream.flush();
    }

    @Override
    public final void write(int value) throws IOException {
        stream.write(value);
        // The log line follows the wrapped write, so a write that throws is never logged.
        Log.v("orange.authentication.manager", "out: " + HexDump.toHexString((byte) value));
    }

    @Override
    public final void write(byte[] b, int offset, int length) throws IOException {
        stream.write(b, offset, length);
        Log.v("orange.authentication.manager", "out: " + HexDump.toHexString(b, offset, length));
    }
    
}
