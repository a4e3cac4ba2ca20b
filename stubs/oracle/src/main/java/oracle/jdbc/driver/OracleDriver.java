// Stand-in for the vendor's Oracle JDBC class oracle.jdbc.driver.OracleDriver, handing on to PostgreSQL.
package oracle.jdbc.driver;

/** Old package name of the driver; behaves exactly like oracle.jdbc.OracleDriver. */
public class OracleDriver extends oracle.jdbc.OracleDriver {
}
