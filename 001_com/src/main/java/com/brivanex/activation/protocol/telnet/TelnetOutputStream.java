package com.brivanex.activation.protocol.telnet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes data to a telnet connection through a
 * <code>TelnetInterface</code> implementation.
 *
 * @see		java.io.OutputStream
 * @see		TelnetInterface
 *
 */

public class TelnetOutputStream extends OutputStream {

	/**
	 * Every write goes through the interface's send, so CR, LF and 255 are escaped.
	 */
	private TelnetInterface impl;

	public TelnetOutputStream(TelnetInterface impl) {
		this.impl = impl;
	}

	public void write(byte b[]) throws IOException {
		impl.send(b);
	}

	public void write(byte b[], int off, int len) throws IOException {
		byte[] bb = new byte[len];
		System.arraycopy(b, off, bb, 0, len);
		impl.send(bb);
	}

	public void write(int b) throws IOException {
		impl.send(new byte[] { (byte) b });
	}
}
