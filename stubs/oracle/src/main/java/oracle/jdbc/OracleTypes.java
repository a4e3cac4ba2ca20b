// Stand-in for the vendor's Oracle JDBC class oracle.jdbc.OracleTypes, handing on to PostgreSQL.
package oracle.jdbc;

public class OracleTypes {
    public static final int NUMBER = 2;
    public static final int CURSOR = -10;
    public static final int ARRAY = 2003;
    public static final int BLOB = 2004;
}
