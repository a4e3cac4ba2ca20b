/*
 * Discards everything written to it: each write only logs a Diagnostic.LOW message that gives the
 * int value or the byte count, and flush and close do nothing. LoopSocket returns a new instance
 * from each getOutputStream call.
 */
package com.brivanex.activation.protocol.socket;

import com.brivanex.activation.server.Diagnostic;

import java.io.IOException;
import java.io.OutputStream;

public class LoopOutputStream extends OutputStream {

	public void write(int b) throws IOException {
		boolean k=true;
		if (k) {
			Diagnostic.diag(Diagnostic.LOW, this, "Loopback: Writing "+String.valueOf(b));
		}
		else {
			throw new IOException("Loopback: null.");
		}
	}
	/**
	 * Logs b.length, so a null array throws NullPointerException before anything is logged.
	 */
	public void write(byte[] b) throws IOException {
		boolean k=true;
		if (k) {
			Diagnostic.diag(Diagnostic.LOW, this, "Loopback: Writing "+b.length+" bytes.");
		}
		else {
			throw new IOException("Loopback: Write exception.");
		}
	}
	/**
	 * Logs only len; off, the array contents and the bounds are never checked.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		boolean k=true;
		if (k) {
			Diagnostic.diag(Diagnostic.LOW, this, "Loopback: Writing "+len+" bytes.");
		}
		else {
			throw new IOException("Loopback: null.");
		}
	}
	public void flush() throws IOException {
		boolean k=false;
		if (k) {
			throw new IOException("Exception in flush.");
		}
	}
	public void close() throws IOException {
		boolean k=false;
		if (k) {
			throw new IOException("Exception in close.");
		}
	}
}
