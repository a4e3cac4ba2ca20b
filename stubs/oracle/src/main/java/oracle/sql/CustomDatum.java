// Stand-in for the vendor's Oracle JDBC interface oracle.sql.CustomDatum, handing on to PostgreSQL.
package oracle.sql;

import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;

/**
 * A value that converts itself to a Datum when bound with setObject. The stand-in statement calls
 * toDatum with its connection and binds the result (a BLOB as bytea, a NUMBER as numeric).
 */
public interface CustomDatum {
    Datum toDatum(OracleConnection conn) throws SQLException;
}
