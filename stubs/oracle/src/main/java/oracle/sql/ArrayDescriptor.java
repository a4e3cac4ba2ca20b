// Stand-in for the vendor's Oracle JDBC class oracle.sql.ArrayDescriptor, handing on to PostgreSQL.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

/** Only remembers the collection type name; PostgreSQL arrays need no descriptor. */
public class ArrayDescriptor {
    private final String name;

    private ArrayDescriptor(String name) {
        this.name = name;
    }

    public static ArrayDescriptor createDescriptor(String typeName, Connection conn) throws SQLException {
        return new ArrayDescriptor(typeName);
    }

    public String getName() {
        return name;
    }
}
