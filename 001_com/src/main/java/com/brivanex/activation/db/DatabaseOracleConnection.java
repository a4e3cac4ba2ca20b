package com.brivanex.activation.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connection to Oracle database through the thin driver.
 */
public class DatabaseOracleConnection extends DatabaseConnection{

	private String UserID=null;
	private String PassWD=null;
	private String ConnectString=null;

	/**
	 * Constructor for the DatabaseOracleConnection object
	 * 
	 * @param UserID          User ID
	 * @param PassWD          Password
	 * @param ConnectString   JDBC name
	 */
	public DatabaseOracleConnection(String UserID, String PassWD, String ConnectString) {
			// The connect string is kept without the JDBC prefix; getConnection adds it.
			this.UserID     =UserID;
  		    this.PassWD     =PassWD;
		    this.ConnectString =ConnectString;
	}

	/**
	 * Opens connection.
	 * 
	 * @return    a Connection
	 * @exception SQLException  if the connection cannot be opened
	 */
	public Connection getConnection() throws SQLException {
		// Opens a new physical connection on every call with no pooling, so the caller must close
		// each one.
		return (DriverManager.getConnection("jdbc:oracle:thin:@"+ConnectString, UserID, PassWD));
	}

}
