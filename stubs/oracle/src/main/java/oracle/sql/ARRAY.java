// Stand-in for the vendor's Oracle JDBC class oracle.sql.ARRAY, handing on to PostgreSQL.
package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * Holds the elements on the client side. The stand-in connection binds it as a PostgreSQL
 * varchar[] when it is passed to setArray or setObject.
 */
public class ARRAY implements Array {
    private final ArrayDescriptor descriptor;
    private final Object[] elements;

    /**
     * conn is ignored and the elements are stored exactly as given, whereas Oracle's ARRAY
     * converts them to the descriptor's element type.
     */
    public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException {
        this.descriptor = descriptor;
        if (elements == null) {
            this.elements = new Object[0];
        } else if (elements instanceof Object[]) {
            this.elements = ((Object[]) elements).clone();
        } else if (elements.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(elements);
            this.elements = new Object[n];
            for (int i = 0; i < n; i++) {
                this.elements[i] = java.lang.reflect.Array.get(elements, i);
            }
        } else {
            throw new SQLException("ARRAY elements must be an array, got " + elements.getClass().getName());
        }
    }

    public String getBaseTypeName() throws SQLException {
        return descriptor.getName();
    }

    public Object getArray() throws SQLException {
        return elements.clone();
    }

    /**
     * This method, the other getArray variants and all the getResultSet variants below always
     * throw here, whereas Oracle's ARRAY supports them.
     */
    public int getBaseType() throws SQLException {
        throw new SQLFeatureNotSupportedException("ARRAY.getBaseType");
    }

    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("ARRAY.getArray(Map)");
    }

    public Object getArray(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException("ARRAY.getArray(long, int)");
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("ARRAY.getArray(long, int, Map)");
    }

    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("ARRAY.getResultSet(Map)");
    }

    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException("ARRAY.getResultSet(long, int)");
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("ARRAY.getResultSet(long, int, Map)");
    }

    public void free() throws SQLException {
    }
}
