/*
 * Holds the settings for one Oracle thin-driver connection, opens it in connect and closes it in
 * close; getConnection returns null before connect, after close, or when RDBMS_TYPE is not ORACLE.
 */
package com.brivanex.activation.info;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

public class OpenDatabaseConnection	{

  private String _serverName, _host, _userName, _passwd, _port;
  private Connection _conn;

  public Connection getConnection()	{
    return _conn;
  }

  public void connect()	throws SQLException	{
    // For Oracle

    if (EnvProperties.getProperty("RDBMS_TYPE").equals("ORACLE"))	{
      DriverManager.registerDriver(new OracleDriver());

      Properties props = new Properties();

      props.put("user", _userName);
      props.put("password", _passwd);

      // Host dbsrv, port 1521 and service ORCL give jdbc:oracle:thin:@dbsrv:1521:ORCL.
      String url = "jdbc:oracle:thin:@" + 
            _host + ":" +
            _port + ":" + _serverName;   
	    
      _conn = DriverManager.getConnection(url, props);
    }
    else	{
      System.out.println("Sybase connection is not implemented yet.");
    }
  }

  public void close() {
    try	{
      if (_conn != null) {
        _conn.close();
      }
      // Cleared on both paths, so after close getConnection returns null.
      _conn = null;
    }	catch (SQLException ex)	{
      System.out.println(ex);
      _conn = null;
    }
  }

  public OpenDatabaseConnection(String host, 
     String port, String username, 
     String passwd, String serverName)
  {
    _serverName = serverName;
    _userName = username;
    _passwd = passwd;
    _conn = null;
    _port = port;
    _host = host;
  }
}
