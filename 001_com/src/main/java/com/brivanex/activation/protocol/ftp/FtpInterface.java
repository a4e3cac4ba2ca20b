package com.brivanex.activation.protocol.ftp;

import java.io.IOException;
import java.util.Properties;

/**
 * Operations of a file transfer connection. Local file names come before remote ones.
 */
public interface FtpInterface {
	/**
	 * comm carries the connection settings (HOST_IPADDR, PORT), sec the credentials
	 * (HOST_USERID, HOST_PASSWORD).
	 */
	public void connect(Properties comm, Properties sec) throws IOException;
	public void disconnect() throws IOException;
	public void quit() throws IOException;
	public boolean get(String localFile, String remoteFile) throws IOException;
	public boolean put(String localFile, String remoteFile) throws IOException;
	public boolean delete(String file) throws IOException;
	public String pwd() throws IOException;
	public boolean cd(String path) throws IOException;
	public Object[] ls(String path) throws IOException;
	public Object stat(String path) throws IOException;
	public boolean rename(String from, String to) throws IOException;
}
