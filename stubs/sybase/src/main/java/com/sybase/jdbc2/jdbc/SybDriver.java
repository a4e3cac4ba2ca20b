package com.sybase.jdbc2.jdbc;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the control server's jConnect driver class. It takes jdbc:sybase:Tds:host:port
 * URLs; the control server itself is not served by this stand-in yet, so a connect fails.
 */
public class SybDriver implements com.sybase.jdbcx.SybDriver {
	public static final String URL_PREFIX = "jdbc:sybase:Tds:";

	private int version;

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if ( !acceptsURL(url) )
			return null;
		throw new SQLException("No control server at " + url.substring(URL_PREFIX.length()));
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return version;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
