/*
 * Finds the database host and port and caches them in static fields. On the recognised Unix names
 * it reads $ORACLE_HOME/network/admin/tnsnames.ora and takes both from the entry whose name begins
 * with the DSQUERY value. On Windows NT it takes DB_HOST and DB_PORT from EnvProperties, and on
 * other platforms both stay null.
 */
package com.brivanex.activation.info;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DatabaseHostInfo {

  private static String _host, _port, _dsID;

  protected DatabaseHostInfo() {
    _host = null;
    _port = null;
    _dsID = null;
  }

  /**
   * Both getters test _host, so if no host was found the lookup runs again on every call.
   */
  public static String dbHost() {
    if (_host == null)
      getHostInfo();
    return _host; 
  }

  public static String dbPort() {
    if (_host == null)
      getHostInfo();
    return _port; 
  }

  // private methods
  private synchronized static void getHostInfo() {
    
    _dsID = EnvProperties.dsQuery();

    if (EnvProperties.isUnix())
      unixOracleHostInfo();
    else if (EnvProperties.isWindows())
      winOracleHostInfo();
    else
      log("DatabaseHostInfo: Unsupported platform.");
  }
  
  private static void unixOracleHostInfo() {

    FileInputStream fis = null;
    BufferedReader bfr = null;
    String s;
    String cfgfile = EnvProperties.getProperty("ORACLE_HOME") + 
      "/network/admin/tnsnames.ora";
    int idx;
    boolean ready;

    try {
      fis = new FileInputStream(cfgfile);
      bfr = new BufferedReader(new InputStreamReader(fis));
      ready = false;

      while ((s = bfr.readLine()) != null) {
	// Before the entry is found, comment and blank lines are skipped; inside it, one of them ends
	// the entry and scanning resumes.
	if (!ready &&
	    s.startsWith("#")) continue;
	if (!ready && s.equals("")) continue;
	if (s.startsWith(_dsID)) ready = true;
	if (!ready) continue;
	
	if (s.startsWith("#") || s.equals("")) { 
	  ready = false; continue; }

	// Host and Port must be on one line, written exactly as Host= and Port=; for
	// (ADDRESS=(PROTOCOL=TCP)(Host= dbsrv)(Port= 1521)) the text after Host= up to the next ')'
	// gives dbsrv once trimmed, and the same after Port= gives 1521.
	if ((idx = s.indexOf("Host=")) == -1) continue;
	s = s.substring(idx+5);
	idx = s.indexOf(')');
	_host = s.substring(0, idx).trim();
	s = s.substring(idx+1);
	idx = s.indexOf("Port=");
	s = s.substring(idx+5);
	idx = s.indexOf(')');
	_port = s.substring(0, idx).trim();
	break;
      }

      bfr.close();
      fis.close();
    } catch (Exception ex) {
      log("DatabaseHostInfo: Exception when open DB config file.");
    }
  }

  private static void winOracleHostInfo() {
    _host = EnvProperties.getProperty("DB_HOST");
    _port = EnvProperties.getProperty("DB_PORT");
  }

  private static void log(String message) {
    System.out.println(message);
  }
    
  // main entry
  public static void main(String[] args) throws Exception {

    log("\nBeginning DatabaseHostInfo session...\n");
    log("Current Platform : " + System.getProperty("os.name"));
    log("Database DSid : " + EnvProperties.dsQuery());
    log("Database Host : " + dbHost());
    log("Database Port : " + dbPort());
    log("\nEnd DatabaseHostInfo session...\n");

  }
}
