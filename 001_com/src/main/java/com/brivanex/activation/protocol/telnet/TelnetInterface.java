package com.brivanex.activation.protocol.telnet;

import com.brivanex.activation.protocol.virtualscreen.VirtualScreenInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Properties;

/**
 * Operations of a telnet connection: connecting, sending and reading data,
 * and access to its input and output streams.
 * 
 * @see		java.io.InputStream
 * @see		java.net.Socket
 *
 */
 
public interface TelnetInterface {
	/**
	 * conProps carries the connection settings, for example the host and port keys read by
	 * TelnetImpl.
	 */
	public void connect(Properties conProps, // Properties File for connectivity
			Properties secProps // Security properties file for storing ids and passwords
	) throws IOException;
	
	public void disconnect() throws IOException;
	public void setReadTimeout(int timeout) throws SocketException;
	/**
	 * In TelnetImpl, write sends bytes unchanged, while send escapes CR, LF and 255 first.
	 */
	public void write(byte[] b) throws IOException;
	public void send(byte[] b) throws IOException;
	/**
	 * Returns the number of data bytes placed in b, or -1 at end of stream.
	 */
	public int read (byte[] b) throws java.io.IOException;
	public void setVirtualScreen(VirtualScreenInterface v);
	public InputStream getInputStream() throws IOException;
	public OutputStream getOutputStream() throws IOException;
	public void sendTelnetCommand(byte cmd) throws IOException;
	public void setOption(int option,String val) throws TelnetException;
}
