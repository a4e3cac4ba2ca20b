/*
 * Wraps an Oracle data source that has implicit connection caching turned on, and registers it as
 * a named cache with the Oracle connection cache manager. The constructor turns the minimum and
 * maximum counts into string cache properties. init then builds the data source and creates the
 * cache only when no cache of that name exists. getConnection polls the data source, sleeping
 * between attempts until it returns a connection. refresh and close act on the manager's cache and
 * on the data source.
 */
package com.brivanex.activation.db;

import com.brivanex.activation.server.Diagnostic;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

public class DatabaseOraclePoolConnection {
	private OracleDataSource ods         = null;
	/**
	 * Static, so all instances share one reference, and each init sets it again to the manager's
	 * singleton.
	 */
	private static OracleConnectionCacheManager connMgr = null;
	private String cacheName = "";
	
	private String userid;
	private String password;
	private String url;
	private long   retry_interval     = 10;
	
	/**
	 * Kept as strings because Properties values are strings; the constructor overwrites the
	 * minimum, maximum and initial limits.
	 */
	private String minLimit           = "1";
	private String maxLimit           = "75";
	private String initialLimit       = "1";
	private String inactivityTimeout  = "60";
	private String maxStatementsLimit = "100";
	private String propertyCheckInterval = "60";
	
	public DatabaseOraclePoolConnection(String userid, String password, String url, 
							            int min_con, int max_con, long retry_interval) throws SQLException {
		
		minLimit        = String.valueOf(min_con);
		maxLimit        = String.valueOf(max_con);
		// The initial limit equals the minimum, so min_con 5 gives MinLimit and InitialLimit both
		// "5".
		initialLimit    = String.valueOf(min_con);
		
		init(userid, password, url, retry_interval);
	}
	private void init(String userid, String password, String url, long retry_interval) throws SQLException {
		
		this.userid         = userid;
		this.password       = password;
		// Callers pass only the part after "@"; the thin-driver prefix is added here.
		this.url            = "jdbc:oracle:thin:@" + url;
		this.retry_interval = retry_interval;
		// The user id doubles as the cache name, so pools built with the same user id share one
		// name in the manager.
		this.cacheName          = userid;
	
		
		ods = new OracleDataSource ();
		ods.setConnectionCachingEnabled(true);
		ods.setImplicitCachingEnabled  (true);
		ods.setConnectionCacheName ( userid );
		ods.setURL(this.url);
		ods.setUser     (this.userid);
		ods.setPassword (this.password);
		
	    Properties properties = new Properties();
	   					   
	    properties.setProperty("PropertyCheckInterval", propertyCheckInterval);
	    properties.setProperty("MaxStatementsLimit",    maxStatementsLimit);
		properties.setProperty("MinLimit",              minLimit);
		properties.setProperty("InitialLimit",          initialLimit);
		properties.setProperty("InactivityTimeout",     inactivityTimeout);
		
		if( maxLimit != null)
	        properties.setProperty("MaxLimit", maxLimit);
	    ods.setConnectionCacheProperties(properties);
	    
	    connMgr = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
		// A second construction with an existing cache name only logs and creates no new cache.
		if( ! connMgr.existsCache(cacheName)) {
			connMgr.createCache(cacheName,      ods, properties);
		} else {
			Diagnostic.diag(Diagnostic.PROG, null,
					"Not Creating a New Cache.The Cache Already Exists: " + cacheName);
		}
	}
	
	/**
	 * Gets a connection from the pool of this DatabaseOraclePoolConnection object
	 * 
	 * @return    The connection
	 * @exception SQLException  if the connection cannot be obtained
	 */
	public Connection getConnection()
  	throws SQLException {
  		
  		Connection db_con = null;
  		int retry_count = 0;
  		
  		// Wait until connection from the pool is returned
  		while (( db_con = ods.getConnection()) == null ) {
  			try {
				// Logs the pool's active and available counts on each failed attempt before
				// waiting.
				Diagnostic.diag(Diagnostic.SANE, null,
						"Database pool [" + cacheName + "], #active: " + connMgr.getNumberOfActiveConnections(cacheName) +
						", #available: " + connMgr.getNumberOfAvailableConnections(cacheName) +
						"All Database connections in use. " +
  					    "Sleeping " + retry_interval + " milliseconds.");
				retry_count++;
  				// Sleeps retry_interval milliseconds; an interrupt only cuts the current sleep
  				// short and polling continues.
  				Thread.sleep(retry_interval);
			} catch (InterruptedException ie) {}
  		}

		// The loop exits only on a non-null connection, so this never returns null.
		return db_con;
    }
	
	public void close () throws SQLException {
    	ods.close();
    }
    
	public void refresh() {
		try {
			Diagnostic.diag(Diagnostic.SANE, null,
					"Database pool [" + cacheName + "], refresh invalid connections");
			// 4096: refresh only the invalid connections of the cache
			connMgr.refreshCache(cacheName, OracleConnectionCacheManager.REFRESH_INVALID_CONNECTIONS);
		} catch (Exception ex) {
			// Refresh failures are logged, never thrown, so callers cannot tell whether the
			// refresh succeeded.
			Diagnostic.diag(Diagnostic.SANE, null, ex);
		}
		
	}
}
