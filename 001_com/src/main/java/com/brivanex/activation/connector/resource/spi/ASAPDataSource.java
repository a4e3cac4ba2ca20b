/*
 * Hands out ASAPConnection objects, with default settings or for a host and port given as strings,
 * and keeps a login timeout and log writer in the manner of a JDBC data source.
 */
package com.brivanex.activation.connector.resource.spi;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.resource.ResourceException;

public interface ASAPDataSource {

	public ASAPConnection getConnection() throws ResourceException;
	public ASAPConnection getConnection(String serverHost, String serverPort) throws ResourceException;
	public int getLoginTimeout() throws SQLException;
	public void setLoginTimeout(int seconds) throws SQLException;
	public PrintWriter getLogWriter() throws SQLException;
	public void setLogWriter(PrintWriter out) throws SQLException;	
	
}
