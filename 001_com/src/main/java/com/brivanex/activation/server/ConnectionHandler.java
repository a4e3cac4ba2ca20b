package com.brivanex.activation.server;

import com.brivanex.activation.protocol.du.CDU;
import com.brivanex.activation.protocol.du.DU;
import com.brivanex.activation.protocol.du.DUInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Handle a particular client connection.
 * The handler may be either connected or not. When it disconnects, it
 * notifies its listener and waits to be given a new socket to handle.
 */
public abstract class ConnectionHandler extends Thread {
	/**
	 * The socket used to communicate with a client
	 */
	private Socket sock;
	
	/**
	 * Current state, either connected or not
	 */
	private boolean f_connState;
	
	/**
	 * Any listener
	 */
	private Listener f_listener = null;
	/**
	 * Declare and initial buffer size.
	 */
	private int bufferSize = 4096*2;
	
	/**
	 * Lifecycle: connect hands over a socket, run serves it, and disconnect parks the thread until
	 * the next connect.
	 */
	public ConnectionHandler() {
		super();
	}
	
	public Socket getSocket() {
		return sock;
	}
	
	/**
	 * Set referring listener
	 */
	public void setListener(Listener l) {
		this.f_listener = l;
	}
	/** 
	 * Get the connection state. 
	 */
	public boolean isConnected() {
		return f_connState;
	}
	/** 
	 * Make the connection to another socket. 
	 * This will happen when the Listener gives the connection handler 
	 * a new socket to handle. 
	 */
	public synchronized boolean connect(Socket aSock) {
		
		// A handler that is still connected refuses the socket, so the caller must pick another
		// handler.
		if ( f_connState )
			return false;
			
		sock = aSock;
		f_connState = true;
		
		setName("Connection handler " + aSock.getInetAddress().getHostName() + "-"  + Integer.toString(aSock.getPort()));
		
		Diagnostic.diag(Diagnosis.LOW, this, "Handler connected");
		/**
		 * Get buffer size from environment...
		 */
		bufferSize = Integer.getInteger("DU_STREAM_BUFFER", bufferSize).intValue();
		Diagnostic.diag(Diagnosis.SANE, this, "Using buffer of " + bufferSize + " bytes.");
		
		// Wakes the handler thread parked in disconnect's wait.
		notify();
		
		return true;
	}
	/**
	 * Close connection and go back to waiting.
	 */
	public synchronized void disconnect() {
		Diagnostic.diag(Diagnosis.LOW, this, "Disconnecting handler");
		try {
			sock.close();
		} catch (Exception ex) {
		}
		sock = null;
		setName("Connection handler (Idle)");
		Diagnostic.diag(Diagnosis.LOW, this, "Waiting for connection");
		if ( f_listener != null ) {
			synchronized(f_listener) {
				Diagnostic.diag(Diagnosis.LOW, this, "Notifying listener thread that connection is available");
				// Cleared only while a listener is set. Without one, f_connState stays true and
				// connect refuses every later socket.
				f_connState = false;
				f_listener.notify();
			}
		}
		try {
			// wait releases this lock so connect can proceed. The interrupt flag is restored so
			// run's loop ends.
			wait(0);
		} catch ( InterruptedException ex ) {
			interrupt();
		}
	}
	/**
	 * Handle a message. If false is returned, disconnect.
	 */
	protected abstract boolean handleMessage(CDU cdu);
	/**
	 * Run method invoked when a thread is started.
	 * This will decompose a DU and handle the cdu received inside it. After each
	 * cdu it will wait for the next one. When the connection is closed,
	 * it will go back and wait for a new one.
	 */
	public void run() {
		Diagnostic.diag(Diagnosis.SANE, this, "Starting connection handler");
		// If sock is null here, the first catch parks in disconnect until a socket is supplied.
		while ( !isInterrupted() ) {
			try {
				Diagnostic.diag(Diagnosis.SANE, this, "Connected to " + sock.getInetAddress().getHostName());
			} catch ( Exception networkProblemException ) {
				Diagnostic.diag(Diagnosis.PROG, this, "ConnectionHandler.run Exception: " + networkProblemException);	
				Diagnostic.diag(Diagnosis.PROG, this, networkProblemException);
				try { disconnect(); } catch (Exception e) {}
			}
			try {
				DUInputStream is = new DUInputStream(new BufferedInputStream(sock.getInputStream(), bufferSize));
				// Timeout 0 blocks indefinitely while waiting for the next DU.
				sock.setSoTimeout(0);
				loop:
				while ( !isInterrupted() ) {
					DU du = is.decode();
					if ( du == null ) {
						Diagnostic.diag(Diagnosis.PROG, this, "Client sent invalid request. Hanging up connection.");
						break loop;
					}
					if ( isInterrupted() ) {
						break loop;
					}
					// only CDUs (type 1) are handled
					if ( du.DUType() != DU.CDU_TYPE )
						continue;
					Diagnostic.diag(Diagnosis.LOW, this, "Message read");
					if ( !handleMessage((CDU)du) ) {
						Diagnostic.diag(Diagnosis.SANE, this, "Terminating connection");
						break loop;
					}
				}
				// disconnect parks here; after the next connect the outer loop serves the new
				// socket.
				disconnect();
	                        if ( isInterrupted() )
		                        return;
			} catch ( IOException e ) {
				Diagnostic.diag(Diagnosis.PROG, this, "Network error: " + e.getMessage());
				try { disconnect(); } catch (Exception ex) {}
			} catch ( Exception ex ) {
				Diagnostic.diag(Diagnosis.PROG, this, "ConnectionHandler.run Exception: " + ex);	
				Diagnostic.diag(Diagnosis.PROG, this, ex);
			}
		}
	}
	/**
	 * Send a cdu to the client.
	 */
	public void sendCDU(CDU cdu) throws IOException {
		BufferedOutputStream buff = null;
		
		try {
			cdu.encode(buff=new BufferedOutputStream(sock.getOutputStream(),bufferSize));
			buff.flush();
		} catch ( IOException e ) {
			Diagnostic.diag(Diagnosis.PROG, this, "Network error: " + e.getMessage());
			throw e;
		}
	}
	public void sendEvent(int event) {
		sendEvent(event, null, null);
	}
	/**
	 * Send an asynchronous event and optional data to client
	 */
	public void sendEvent(int event, String data0, String data1) {
		Diagnostic.diag(Diagnosis.SANE, this, "Sending event: " + event + " Data: -->" + data0 + "<-->" + data1 + "<--");
		CDU cdu = new CDU();
		cdu.addADU(event);
		if ( data0 != null && data1 != null )
			cdu.addADUTuple(data0, data1);
		try { sendCDU(cdu); } catch ( IOException ex ) {  }
	}
}
