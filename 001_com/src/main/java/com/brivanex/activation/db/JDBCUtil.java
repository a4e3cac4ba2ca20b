package com.brivanex.activation.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *  Utility class to contain JDBC related functionality
 */
public class JDBCUtil {

	  public final static String WLSJ_DRIVER_PATH = "weblogic.jdbc.oci.Driver";
	  public final static String THIN_DRIVER_PATH = "oracle.jdbc.driver.OracleDriver";

	  public final static String  WLSJ_DRIVER_NAME = "Weblogic, Inc. Java-OCI JDBC Driver";
	  public final static String THIN_DRIVER_NAME = "Oracle JDBC driver";

	  public final static int GENERIC_CURSOR_TYPE = 1111;
	  public final static int ORACLE_CURSOR_TYPE = -10;


	/**
	 *  Cannot construct
	 */
	private JDBCUtil() {}


	/**
	 * Closes a connection, statement and result set (if any of them is not closed yet)
	 *
	 * @param  conn          The connection
	 * @param  stmt          The statement
	 * @param  rs            The result set
	 */
	public final static void close(Connection conn, Statement stmt, ResultSet rs) {

	  // Closes in reverse order of creation: result set, then statement, then connection. Null
	  // arguments are skipped, and each SQLException is dropped so one failed close never stops
	  // the others.
	  close(rs);
	  close(stmt);

	  if( conn != null) {
	    try {
	      conn.close();
	    }
	    catch(SQLException ex) {}
	  }
	}


	public static void close( Statement stmt) {

	    if( stmt != null) {
	      try {
	        stmt.close();
	      }
	      catch(SQLException ex) {}
	    }
	}


	public static void close( ResultSet rs) {

	    if( rs != null) {
	      try {
	        rs.close();
	      }
	      catch(SQLException ex) {}
	    }
	}


	/**
	 * Throws on a null connection. Only an exact match on THIN_DRIVER_NAME gives
	 * ORACLE_CURSOR_TYPE. The WebLogic driver and any other driver all get GENERIC_CURSOR_TYPE.
	 */
	public static int getCursorType( Connection conn) throws SQLException {

	    if(conn == null)
	      throw new SQLException("Connection to database is null");

	    String driverName = conn.getMetaData().getDriverName();
	    if( driverName.equals(THIN_DRIVER_NAME))
	        return ORACLE_CURSOR_TYPE;
	    else
	        if( driverName.startsWith(WLSJ_DRIVER_NAME))
	            return GENERIC_CURSOR_TYPE;

	    return GENERIC_CURSOR_TYPE;
	}
}
