/*
 * A Socket subclass that opens no connection: it keeps the host and port it was built with, and
 * each option setter stores its value in a plain field that the matching getter returns. Most
 * calls that need an endpoint throw when host is null. The buffer-size getters check the stored
 * value rather than a live socket. Each stream getter returns a new loopback stream, so streams
 * from separate calls share nothing.
 */
package com.brivanex.activation.protocol.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImplFactory;
import java.net.UnknownHostException;

public class LoopSocket extends Socket {

	/**
	 * Name or literal address given to the constructor; a null here makes the stream, TCP_NODELAY,
	 * keep-alive, close and shutdown calls throw.
	 */
	String host;
	int port;
	boolean TCP_NODELAY_enabled;
	boolean linger_on;
	int linger_val;
	int timeout;
	int send_buf_size;
	int recv_buf_size;
	boolean SO_KEEPALIVE_on;
	/**
	 * Only setSocketImplFactory reads or writes it; this static method hides Socket's own method
	 * of the same signature.
	 */
	private static SocketImplFactory factory;
	
	/**
	 * Only stores host and port; no lookup or connect happens here, so an unknown host shows up
	 * later as null from getInetAddress.
	 */
	public LoopSocket(String host, int port) {
		this.host=host;
		this.port=port;
	}
	/**
	 * Resolves host again on every call; an unresolvable name gives null instead of an exception.
	 */
	public InetAddress getInetAddress() {
		InetAddress in=null;
		try {
			in=InetAddress.getByName(host);
		}
		catch (UnknownHostException e){
			in=null;
		}
		return in;
	}
	/**
	 * The local host's address, or null when it can't be resolved.
	 */
	public InetAddress getLocalAddress() {
		InetAddress in=null;
		try {
			in=InetAddress.getLocalHost();
		}
		catch (UnknownHostException e){
			in=null;
		}
		return in;
	}
	public int getPort() {
		return port;
	}
	/**
	 * Returns the remote port, so getPort and getLocalPort always agree.
	 */
	public int getLocalPort() {
		return port;
	}
	public InputStream getInputStream() throws IOException {
		if (host==null) {
			throw new IOException("Input Stream not available.");
		}
		else {
			return new LoopInputStream();
		}
	}
	public OutputStream getOutputStream() throws IOException {
		if (host==null) {
			throw new IOException("Output Stream not available.");
		}
		else {
			return new LoopOutputStream();
		}
	}
	public void setTcpNoDelay(boolean on) throws SocketException {
		if (host==null) {
			throw new SocketException("Failed to set TCP_NODELAY.");
		}
		else {
			TCP_NODELAY_enabled=on;
		}
	}	
	public boolean getTcpNoDelay() throws SocketException {
		if (host==null) {
			throw new SocketException("Failed to get TCP_NODELAY.");
		}
		else {
			return TCP_NODELAY_enabled;
		}
	}	
	/**
	 * A negative linger is rejected even when on is false. Turning linger off keeps the old
	 * linger_val, so setSoLinger(true, 5) then setSoLinger(false, 0) leaves getSoLinger returning
	 * 5.
	 */
	public void setSoLinger(boolean on, int linger) throws SocketException {
		if (linger < 0) {
		    throw new SocketException("invalid value for SO_LINGER");
		}
		linger_on=on;
		if (on) {
			linger_val=linger;
		}
	}
	/**
	 * Ignores linger_on and returns 0 until a linger has been set with on true.
	 */
	public int getSoLinger() throws SocketException {
		if (linger_val < 0) {
		    throw new SocketException("invalid value for SO_LINGER");
		}
		return linger_val;
	}
	/**
	 * Zero is accepted and stored as given.
	 */
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		if (timeout < 0) {
		    throw new SocketException("invalid value for SO_TIMEOUT");
		}
		this.timeout=timeout;
	}
	public synchronized int getSoTimeout() throws SocketException {
		if (timeout < 0) {
		    throw new SocketException("invalid value for SO_TIMEOUT");
		}
		return timeout;
	}
	public synchronized void setSendBufferSize(int size) throws SocketException {
		if (size <= 0) {
		    throw new SocketException("negative send size");
		}
		send_buf_size=size;
	}
	/**
	 * The field starts at 0, so this throws until setSendBufferSize has stored a positive size.
	 */
	public synchronized int getSendBufferSize() throws SocketException {
		if (send_buf_size <= 0) {
		    throw new SocketException("negative send size");
		}
		return send_buf_size;
	}	
	public synchronized void setReceiveBufferSize(int size) throws SocketException {
		if (size <= 0) {
		    throw new SocketException("invalid receive size");
		}
		recv_buf_size=size;
	}
	/**
	 * Like the send size, this throws until a positive receive size has been set.
	 */
	public synchronized int getReceiveBufferSize() throws SocketException {
		if (recv_buf_size <= 0) {
		    throw new SocketException("invalid receive size");
		}
		return recv_buf_size;
	}
	public void setKeepAlive(boolean on) throws SocketException {
		if (host==null) {
			throw new SocketException("Failed to set SO_KEEPALIVE.");
		}
		else {
			SO_KEEPALIVE_on=on;
		}
	}	
	public boolean getKeepAlive() throws SocketException {
		if (host==null) {
			throw new SocketException("Failed to get SO_KEEPALIVE.");
		}
		else {
			return SO_KEEPALIVE_on;
		}
	}
	/**
	 * Nothing is released and no state changes, so repeated calls behave alike.
	 */
	public synchronized void close() throws IOException {
		if (host==null) {
			throw new IOException("Failed to close socket.");
		}
	}	
	public void shutdownInput() throws IOException {
		if (host==null) {
			throw new IOException("Failed to shutdownInput socket.");
		}
	}
	public void shutdownOutput() throws IOException {
		if (host==null) {
			throw new IOException("Failed to shutdownOutput socket.");
		}
	}	
	/**
	 * Built from the overridden getters, so the host is resolved again and an unknown one prints
	 * as addr=null.
	 */
	public String toString(){
		return "Socket[addr=" + getInetAddress() 
			+ ",port=" + getPort() + ",localport=" 
				+ getLocalPort()  + "]";
	}
	/**
	 * The first non-null factory stays and any later call throws; passing null leaves the slot
	 * empty, so another call is still accepted.
	 */
	public synchronized static void setSocketImplFactory(SocketImplFactory fac)
		throws IOException
	{
		if (factory != null) {
		    throw new SocketException("factory already defined");
		}
		factory = fac;
	}
}
