package com.maverick.sftp;

/**
 * Stand-in for the Maverick SFTP API's status failure: carries the SFTP status code of the
 * server's answer (2 no such file, 5 bad message, 6 no connection, 7 connection lost).
 */
public class SftpStatusException extends Exception {
	private final int status;

	public SftpStatusException(int status, String msg) {
		super(msg);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
