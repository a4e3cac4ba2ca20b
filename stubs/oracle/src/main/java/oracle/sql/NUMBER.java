// Stand-in for the vendor's Oracle JDBC class oracle.sql.NUMBER, handing on to PostgreSQL.
package oracle.sql;

import java.math.BigDecimal;

/** A decimal value; bound as PostgreSQL numeric, and an ARRAY of them as numeric[]. */
public class NUMBER extends Datum {
    private final BigDecimal value;

    public NUMBER(BigDecimal value) {
        if (value == null) {
            throw new NullPointerException("NUMBER value");
        }
        this.value = value;
    }

    public BigDecimal bigDecimalValue() {
        return value;
    }

    public String toString() {
        return value.toPlainString();
    }

    public boolean equals(Object other) {
        return other instanceof NUMBER && value.equals(((NUMBER) other).value);
    }

    public int hashCode() {
        return value.hashCode();
    }
}
