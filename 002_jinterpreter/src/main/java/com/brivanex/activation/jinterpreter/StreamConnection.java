/*
 * Declares byte and character I/O over a network element connection: direct access to the
 * underlying streams plus offset-and-length reads and writes of bytes and characters.
 */
package com.brivanex.activation.jinterpreter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * NE connection that can be read and written as a stream
 */
public interface StreamConnection {

	/**
	 * SocketConnection returns null here while it holds no socket, so callers must check before
	 * use.
	 */
	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract int read(byte[] b, int off, int len) throws IOException;

	public abstract void write(byte[] b, int off, int len) throws IOException;

	public abstract int read(char[] b, int off, int len) throws IOException;

	public abstract void write(String str, int off, int len) throws IOException;

}
