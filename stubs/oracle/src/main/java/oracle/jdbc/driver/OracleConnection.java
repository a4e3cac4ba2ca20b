// Stand-in for the vendor's Oracle JDBC interface oracle.jdbc.driver.OracleConnection, handing on to PostgreSQL.
package oracle.jdbc.driver;

import java.sql.Connection;

/** Implemented by every connection the stand-in driver returns; adds nothing to Connection. */
public interface OracleConnection extends Connection {
}
