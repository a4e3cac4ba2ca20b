package com.maverick.ssh;

/**
 * Stand-in for the Maverick SSH API's failure of the SSH transport.
 */
public class SshException extends Exception {
	public SshException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
