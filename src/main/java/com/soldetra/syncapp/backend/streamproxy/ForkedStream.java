/*
 * Declares a closeable, flushable byte sink that receives buffer slices and can be aborted.
 */
package com.soldetra.syncapp.backend.streamproxy;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface ForkedStream extends Closeable, Flushable {
	void write(byte[] buffer, int offset, int read) throws IOException;

	void abort();
}
