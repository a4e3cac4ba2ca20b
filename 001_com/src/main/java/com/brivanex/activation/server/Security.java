/*
 * Reads and writes secured values on a server by sending newline-separated text commands over the
 * JDBC connection of a ControlConnection. In the first result row of each command, column 1 is a
 * status where 0 means failure, and that case is only logged. Call loadSecurityData first: it sets
 * the password, security level, cache mode and audit level, and in cache mode it creates the
 * Properties cache that getSecureData and setSecureData use. Until it has run, cacheMode is false
 * and no cache exists.
 */
package com.brivanex.activation.server;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Security keeps security information (for example, user passwords, etc)
 *            through the control connection, optionally caching secured data locally.
 *            It also exposes the configured security and audit levels.
 */

public final class Security  {

    /**
     * Audit level values. The shown code does not compare them with anything; auditLevel is simply
     * read from column 5 by loadSecurityData.
     */
    public final static int BASIC_AUDIT_LEVEL = 0;
    public final static int APPL_AUDIT_LEVEL = 1;
    public final static int ACCESS_AUDIT_LEVEL = 2;

    public final static int CLASS_A_DATA = 0;
    public final static int CLASS_B_DATA = 1;

    private ControlConnection ctrlConn;
    /**
     * Local name-to-value cache. It is non-null only after loadSecurityData found cache mode on,
     * and each such load replaces it with an empty one, so a reload drops any cached entries.
     */
    private Properties prop;
    private String password;
    private int securityLevel;
    private boolean cacheMode;
    private int auditLevel;

    public String getPassword() {
      return password;
    }

    public int getSecurityLevel() {
      return securityLevel;
    }

    public boolean getCacheMode() {
      return cacheMode;
    }

    public int getAuditLevel() {
      return auditLevel;
    }

    public Security(ControlConnection c) {
      ctrlConn = c;
    }

    /**
     * Sends "check_init_security" followed by the server name on the next line; for example,
     * srvName "S1" gives the two-line text check_init_security and S1. Columns 2 to 5 of the first
     * row give the password, security level, cache flag and audit level.
     */
    public void loadSecurityData(String srvName) throws SQLException {
        String langStmt =  "check_init_security\n"+srvName;
        Statement stmt  =  null;
        ResultSet rs = null;

        try {
          stmt = executeStmt(langStmt);

          rs = stmt.getResultSet();
          if (rs != null && rs.next()) {
                // A status of 0 returns before the cache is created and leaves every field at its
                // earlier value; the finally block still closes rs and stmt.
                if (rs.getInt(1) == 0) {
                  Diagnostic.diag(Diagnostic.PROG, this, "Error occurred while executing check_init_security.");
                  return;
                }
                else {
                  password =  rs.getString(2);
                  securityLevel = rs.getInt(3);
                  // Only the value 1 turns cache mode on; any other number turns it off.
                  cacheMode =  ( rs.getInt(4) == 1) ? true : false ;
                  auditLevel = rs.getInt(5);
                }
          }
           // Also reached when no row came back, in which case cacheMode keeps its earlier value
           // and may still create a fresh cache.
           if (cacheMode) {
             prop = new Properties();
           }
        } finally {
            // The result set is closed before its statement. If executeStmt throws, stmt is still
            // null, so nothing is closed.
            if (rs != null){
               rs.close();
            }
            if (stmt != null){
               stmt.close();
            }
        }
    }

    /**
     * Returns the server value, or null on status 0 or no row. In cache mode a name found in the
     * local cache is returned from there, whatever SecurityClass; other names are read from the
     * server.
     */
    public String getSecureData(String name, int SecurityClass) throws SQLException {

        // The name and the class number follow the command on separate lines; for example, name
        // "db" with class 1 gives get_securedata, db, 1.
        String langStmt =  "get_securedata\n"+name+"\n"+SecurityClass;
        Statement stmt  =  null;
        ResultSet rs = null;
        String value = null;

        // Cache hits never reach the server; the cache holds only names stored through
        // setSecureData in this instance.
        if (cacheMode && prop.containsKey(name)) {
          return (String)prop.get(name);
        }
        try {
          stmt = executeStmt(langStmt);

          rs = stmt.getResultSet();
          if (rs != null && rs.next()) {
                // Status 0, like an empty result, leaves value null, so callers cannot tell a
                // failure from a missing entry.
                if (rs.getInt(1) == 0) {
                  Diagnostic.diag(Diagnostic.PROG, this, "Error occurred while executing Security.getProperty.");
                }
                else {
                  value = rs.getString(2);
                  Diagnostic.diag(Diagnostic.LOW, this, "Successfully retrieved secured data.");
                }
            }
        } finally {
            if (rs != null){
               rs.close();
            }
            if (stmt != null){
               stmt.close();
            }
        }

        return value;
    }

    public void setSecureData(String name, String value, String desc) throws SQLException {

        // Three argument lines follow the command; for example, ("k","v","d") sends
        // set_securedata, k, v, d on four lines.
        String langStmt =  "set_securedata\n"+name + "\n" + value + "\n" + desc;
        Statement stmt  =  null;
        ResultSet rs = null;

        try {
          stmt = executeStmt(langStmt);

          rs = stmt.getResultSet();
          if (rs != null && rs.next()) {
                if (rs.getInt(1) == 0) {
                  Diagnostic.diag(Diagnostic.PROG, this, "Error occurred while executing Security.setProperty.");
                }
                else {
                  Diagnostic.diag(Diagnostic.LOW, this, "Successfully set secured data.");
                  // The cache is written only after the server reports success, so a failed write
                  // never appears in later cached reads.
                  if (cacheMode) {
                    prop.put(name,value);
                  }
                }
          }
        } finally {
            if (rs != null){
               rs.close();
            }
            if (stmt != null){
               stmt.close();
            }
        }
    }

    /**
     * Runs the text on the control connection and returns the still-open statement, so the caller
     * can read its result set and must close it.
     */
    private Statement executeStmt(String stmt) throws SQLException {
        Statement statement = null;

          statement = ctrlConn.getConnection().createStatement();
          statement.execute(stmt);
        return statement;
    }
}
