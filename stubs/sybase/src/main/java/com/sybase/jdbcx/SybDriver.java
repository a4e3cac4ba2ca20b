// Stand-in for the jConnect driver interface com.sybase.jdbcx.SybDriver.
package com.sybase.jdbcx;

import java.sql.Driver;

/**
 * Stand-in for the control server's jConnect driver interface: a JDBC driver with a protocol
 * version.
 */
public interface SybDriver extends Driver {
	public void setVersion(int version);
}
