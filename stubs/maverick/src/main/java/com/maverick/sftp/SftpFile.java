package com.maverick.sftp;

/**
 * Stand-in for the Maverick SFTP API's remote file: a name in a listed folder.
 */
public class SftpFile {
	private final String absolutePath;
	private final SftpFileAttributes attributes;

	public SftpFile(String absolutePath, SftpFileAttributes attributes) {
		this.absolutePath = absolutePath;
		this.attributes = attributes;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public String getFilename() {
		return absolutePath.substring(absolutePath.lastIndexOf('/') + 1);
	}

	public boolean isDirectory() {
		return attributes.isDirectory();
	}
}
