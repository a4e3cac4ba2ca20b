package com.brivanex.activation.connector.resource.spi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.resource.ResourceException;

/**
 * Client connection contract: connect reports success as a boolean, and both sendRPC forms return
 * an int result; the raw streams are those RemoteAccess reads and writes.
 */
public interface ASAPConnection {
	public boolean connect(String host, int port) throws UnknownHostException, IOException, SocketException, ResourceException;
	public int sendRPC(int ids) throws SocketException, ResourceException;
	public int sendRPC(Object rpc, int numRetries) throws SocketException, ResourceException;
	public void disconnect();
	public void close();
	public InputStream getInputStream() throws ResourceException;
	public OutputStream getOutputStream() throws ResourceException;
}
