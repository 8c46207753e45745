/*
 * Exposes a ByteBuffer as an InputStream, reading from and advancing the buffer's own position, so
 * the stream and any other holder of the buffer share that position.
 */
package com.orange.utunneling.auth;

import java.io.InputStream;
import java.nio.ByteBuffer;

final class ByteBufferInputStream extends InputStream {
	
	final ByteBuffer buffer;

	ByteBufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}
	
	@Override
	public synchronized final int read() {
		return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
	}

	@Override
	public synchronized final int read(byte[] byteBuffer, int offset, int byteCount) {
		if (byteCount > 0 && !buffer.hasRemaining()) {
			return -1;
		}
		int length = Math.min(byteCount, buffer.remaining());
		buffer.get(byteBuffer, offset, length);
		return length;
	}
	
}
