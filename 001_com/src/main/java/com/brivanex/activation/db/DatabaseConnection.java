package com.brivanex.activation.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Subclasses decide where connections come from; each call may hand back a new connection.
 */
public abstract class DatabaseConnection {
	
	/**
	 * Gets the connection attribute of the DatabaseConnection object
	 * 
	 * @return    The connection
	 * @exception SQLException  if the connection cannot be opened
	 */
	public abstract Connection getConnection()
			 throws SQLException;
			 
}
