/*
 * Adapts a TelnetInterface to InputStream, so every read returns data with the negotiation already
 * removed. The offset and single-byte forms read into a temporary array of the requested size and
 * copy the result out, returning -1 at end of stream.
 */
package com.brivanex.activation.protocol.telnet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reads data from a telnet connection through a
 * <code>TelnetInterface</code> implementation.
 * 
 * @see		java.io.InputStream
 * @see		TelnetInterface
 *
 */
 
public class TelnetInputStream extends InputStream {

	private TelnetInterface impl;
	
	private TelnetInputStream() {
	}
	
	public TelnetInputStream(TelnetInterface impl) {
		this.impl = impl;
	}
	
	public int read(byte b[]) throws IOException {
		return impl.read(b);
	}
	
	public int read(byte b[], int off, int len) throws IOException {
		byte[] bb= new byte[len];
		
		int rlen= impl.read(bb);
		if (rlen == -1) return -1;
		System.arraycopy(bb,0,b,off,rlen);
		bb= null;
		return rlen;
	}
	
	public int read() throws IOException {
		byte[] bb= new byte[1];
		
		int rlen= impl.read(bb);
		if (rlen == -1) return -1;
		// Masked to 0..255, so a 0xFF data byte isn't taken for -1 at end of stream.
		return bb[0] & 0xff;
	}
	
	protected void finalize() throws Throwable {
		impl = null;
	}
}
