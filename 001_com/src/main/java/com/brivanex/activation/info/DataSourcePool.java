/*
 * Meets Xalan's ConnectionPool interface without pooling: each getConnection loads the driver
 * class if not yet loaded and opens a new DriverManager connection from the stored URL, user and
 * password, and each release closes that connection. The enable, size and test methods give fixed
 * answers or do nothing.
 */
package com.brivanex.activation.info;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.xalan.lib.sql.ConnectionPool;

public class DataSourcePool implements ConnectionPool {

    private String     driver;
    private String     dbUrl;
    /**
     * User and password stay null unless their setters are called; AsapExportUtil sets only the
     * URL.
     */
    private String  dbUser;
    private String  dbPasswd;
    private boolean          driverLoaded = false;

    private boolean   m_IsActive = true;

    public DataSourcePool(String dbDriver){
	driver = dbDriver;
    }

    /**
     * Turns a missing driver class into an SQLException with the original as cause, so callers of
     * getConnection handle one exception type.
     */
    private void init() throws SQLException {
	try {
	    Class.forName(driver);
	    driverLoaded = true;
	} catch (ClassNotFoundException e) {
	    SQLException exx = new SQLException(e.getMessage());
	    exx.initCause(e);
	    throw exx;
	}
    }

    public boolean isEnabled() {
	return m_IsActive;
    }

    public void setDriver(String driver) {
	this.driver = driver;
    }

    public void setURL(String url) {
	this.dbUrl = url;
    }

    public void freeUnused() {
    }

    public boolean hasActiveConnections() {
	return false;
    }

    public void setPassword(String password) {
	this.dbPasswd = password;
    }
    public void setUser(String user) {
	this.dbUser = user;
    }

    /**
     * Same field as setURL; whichever is called last wins.
     */
    public void setDBUrl(String dbUrl) {
	this.dbUrl = dbUrl;

    }

    public void setProtocol(Properties p){

    }

    public void setMinConnections(int count) {

    }

    public boolean testConnection() {
      return true;
    }

    public synchronized Connection getConnection() throws java.sql.SQLException {
	// driverLoaded is set only after a successful load, so a failed load is tried again on the next call.
	if (!driverLoaded)
	    init();
	return DriverManager.getConnection(dbUrl, dbUser, dbPasswd);
    }

    /**
     * Closing is the release, because no connection is kept for reuse.
     */
    public synchronized void releaseConnection( java.sql.Connection con) throws SQLException {
	con.close();
    }

    public synchronized void releaseConnectionOnError(java.sql.Connection con) throws SQLException {
	con.close();

    }
    public void setPoolEnabled(boolean flag) {

    }

 }
