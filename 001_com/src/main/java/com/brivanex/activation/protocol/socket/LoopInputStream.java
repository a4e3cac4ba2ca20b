package com.brivanex.activation.protocol.socket;

import com.brivanex.activation.server.Diagnostic;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of a loopback socket: logs each read at diagnostic level 1, never blocks and
 * delivers no data. A read reports the requested length with the buffer untouched, not end of
 * stream.
 */
public class LoopInputStream extends InputStream {

	public int read() throws IOException {
		Diagnostic.diag(Diagnostic.LOW, this, "Loopback: Reading 1 byte.");
		return 0;
	}
	public int read(byte[] b, int off, int len) throws IOException {
		Diagnostic.diag(Diagnostic.LOW, this, "Loopback: Reading "+len+" bytes.");
		return len;
	}
	public int available() throws IOException {
		return 0;
	}
}
