package com.sshtools.sftp;

import com.maverick.sftp.SftpFileAttributes;
import com.maverick.sftp.SftpStatusException;
import com.maverick.ssh.SshException;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.sshd.sftp.common.SftpException;

/**
 * Stand-in for the Maverick SFTP client, handing on to Apache MINA sshd's SFTP client.
 */
public class SftpClient {
	private final org.apache.sshd.sftp.client.SftpClient client;
	private String cwd = null;

	public SftpClient(org.apache.sshd.sftp.client.SftpClient client) {
		this.client = client;
	}

	/**
	 * The current remote folder, against which stat takes relative paths.
	 */
	public void cd(String dir) {
		cwd = dir;
	}

	public SftpFileAttributes stat(String path) throws SftpStatusException, SshException {
		try {
			return new SftpFileAttributes(client.stat(cwd == null ? path : Paths.get(cwd).resolve(path).toString()));
		} catch (SftpException e) {
			throw new SftpStatusException(e.getStatus(), e.getMessage());
		} catch (IOException e) {
			throw new SshException(e.getMessage(), e);
		}
	}
}
