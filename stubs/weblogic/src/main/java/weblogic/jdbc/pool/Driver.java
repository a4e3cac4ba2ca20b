// Stands in for the application server's pool driver: jdbc:weblogic:pool:<name> gives a connection
// from the pool of that name in the deployments file (weblogic.jndi.Deployments).
package weblogic.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import weblogic.jndi.Deployments;

public class Driver implements java.sql.Driver {
  private static final String PREFIX = "jdbc:weblogic:pool:";

  static {
    try {
      DriverManager.registerDriver(new Driver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    // Each call opens a new physical connection through DriverManager, with no pooling or reuse as
    // in WebLogic's pool.
    return acceptsURL(url) ? Deployments.poolConnection(url.substring(PREFIX.length())) : null;
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() { return 1; }
  public int getMinorVersion() { return 0; }
  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
