// Stand-in for the vendor's Oracle JDBC class oracle.sql.Datum, handing on to PostgreSQL.
package oracle.sql;

/**
 * Common base of the client-side values (NUMBER, BLOB) that the stand-in connection turns into
 * ordinary PostgreSQL parameters when they are bound.
 */
public abstract class Datum {
    protected Datum() {
    }
}
