package com.brivanex.activation.protocol.socket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Opens a socket on a helper thread and polls it, so the caller can give up after a timeout.
 */
public class TimedSocket {
	
	/**
	 * Timeout is in milliseconds, checked after each 10 ms sleep. For example, 25 gives up after
	 * three sleeps (30 >= 25), and any value up to 10 gives up after one. The helper thread is not
	 * stopped on timeout, but a socket it opens after that is closed.
	 */
	public static Socket getSocket (InetAddress address, int port, int timeout)
		throws InterruptedIOException, IOException
	{
		int timePassed = 0;
		Socket returnSocket = null;
		boolean loopWhile = true;
		SocketGetThread runThread  = new SocketGetThread(address,port);
		
		runThread.start(); // Launch thread for opening socket.

		// Loop and wait for connection to be established.
		while (loopWhile)
		{
			// A connect failure is checked before success and rethrown on this thread.
			if (runThread.getIOException() != null)
			{
				throw runThread.getIOException();
			}
			if (runThread.isConnectionEstablished())
			{
				loopWhile = false;
				returnSocket = runThread.getConnectedSocket();
			}
			else
			{
				// Haven't got connection yet, sleep for interval.
				// If exception is thown in sleep, we just ignore it and 
				// continue looping.  This may cause the timeout to take
				// slightly longer to expire, but isn't anything serious.
				try{Thread.sleep(10);}
				catch (InterruptedException ie){}
				
				timePassed += 10;
				if (timePassed >= timeout){
					loopWhile = false;
					runThread.timedOut = true;
					if (runThread.isConnectionEstablished())
						runThread.getConnectedSocket().close();
					throw new InterruptedIOException("Could not establish a socket connection within "+timeout+" milliseconds.");
				}
			}
		}
		return returnSocket;
	}

	public static Socket getSocket (String host_name, int port, int timeout)
		throws InterruptedIOException, IOException
	{
		// Name resolution runs here on the caller's thread, outside the timeout.
		InetAddress iaddr=InetAddress.getByName (host_name);
        return TimedSocket.getSocket(iaddr, port, timeout);
	}
	
    static class SocketGetThread extends Thread {
		private InetAddress sockAddress; // Address of socket
		private int sockPort;  // Port for socket.
		/**
		 * Volatile so the polling thread sees the socket assigned in run.
		 */
		private volatile Socket createdSocket;
		private volatile IOException ioEx;
		private volatile boolean timedOut = false;
		
		public SocketGetThread(InetAddress address, int port) {
			sockAddress = address;
			sockPort = port;
			createdSocket = null;
			ioEx = null;
		}
		
		public void run() {
			try {
				Socket tempSocket = new Socket(sockAddress, sockPort);
				// Assigned only once the constructor returns, so a non-null value is a connected
				// socket.
				createdSocket = tempSocket;
				if (timedOut)
					tempSocket.close();
			}
			catch (IOException e) {
				ioEx = e;
			}
		}
		
		
		public boolean isConnectionEstablished() {
			if (createdSocket == null) {
				return false;
			}
			else {
				return true;
			}
		}
		
		public Socket getConnectedSocket() {
			return createdSocket;
		}
		
		public IOException getIOException() {
			return ioEx;
		}
	} // End of class SocketGetThread	
}
