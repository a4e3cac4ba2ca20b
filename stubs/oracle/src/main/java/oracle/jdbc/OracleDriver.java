// Stand-in for the vendor's Oracle JDBC class oracle.jdbc.OracleDriver, handing on to PostgreSQL.
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialBlob;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CustomDatum;
import oracle.sql.NUMBER;

/**
 * Accepts jdbc:oracle:thin:@host:port:SID and jdbc:oracle:thin:@//host:port/service, with an
 * optional login user/password before the @, and opens jdbc:postgresql://host:port/SID instead. The returned connection rewrites the Oracle-only SQL
 * forms the callers use (see translate) and binds oracle.sql.ARRAY as a PostgreSQL varchar[]
 * (numeric[] for an ARRAY of NUMBER or a type named ...ID_ARRAY), a CustomDatum/BLOB as bytea and
 * a NUMBER as numeric. Result sets it hands out read a bytea column with getBlob.
 */
public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:thin:";
    private static final Pattern LOGIN = Pattern.compile("(?:([^/@]+)/(.*))?@([^@]*)");
    private static final Pattern SID_URL = Pattern.compile("([^:/]+):(\\d+):([^:/?]+)");
    private static final Pattern SERVICE_URL = Pattern.compile("//([^:/]+):(\\d+)/([^:/?]+)");
    private static final Pattern PLSQL_CALL = Pattern.compile(
            "(?is)\\s*begin\\s+\\?\\s*:=\\s*([\\w.$#]+)\\s*(\\(.*\\))?\\s*;\\s*end\\s*;?\\s*");
    private static final Pattern DELETE_NO_FROM = Pattern.compile("(?is)(\\s*delete)\\s+(?!from\\s)(.*)");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public OracleDriver() {
    }

    public boolean acceptsURL(String url) throws SQLException {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher login = LOGIN.matcher(url.substring(PREFIX.length()));
        String rest = login.matches() ? login.group(3) : "";
        Matcher m = SID_URL.matcher(rest);
        if (!m.matches()) {
            m = SERVICE_URL.matcher(rest);
        }
        if (!m.matches()) {
            throw new SQLException("Unsupported Oracle URL form: " + url);
        }
        Properties props = new Properties();
        if (info != null) {
            props.putAll(info);
        }
        if (login.group(1) != null) {
            props.setProperty("user", login.group(1));
            props.setProperty("password", login.group(2));
        }
        String pgUrl = "jdbc:postgresql://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3);
        Connection pg = new org.postgresql.Driver().connect(pgUrl, props);
        if (pg == null) {
            throw new SQLException("PostgreSQL driver refused " + pgUrl);
        }
        return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                new Class<?>[] {OracleConnection.class}, new ConnectionHandler(pg));
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    /**
     * This stub always reports the fixed version 11.2, whereas the real driver reports the version
     * of the driver that is installed.
     */
    public int getMajorVersion() {
        return 11;
    }

    public int getMinorVersion() {
        return 2;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }

    /**
     * "begin ? := f(...); end;" becomes "{ ? = call f(...) }"; "delete t where ..." becomes
     * "delete from t where ...". Everything else, including "{ ? = call f(...) }", is unchanged.
     */
    static String translate(String sql) {
        if (sql == null) {
            return null;
        }
        Matcher m = PLSQL_CALL.matcher(sql);
        if (m.matches()) {
            return "{ ? = call " + m.group(1) + (m.group(2) == null ? "" : m.group(2)) + " }";
        }
        m = DELETE_NO_FROM.matcher(sql);
        if (m.matches()) {
            return m.group(1) + " from " + m.group(2);
        }
        return sql;
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Hands every call on to the PostgreSQL connection; SQL text is translated, statements wrapped. */
    private static class ConnectionHandler implements InvocationHandler {
        private final Connection pg;

        ConnectionHandler(Connection pg) {
            this.pg = pg;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("nativeSQL") || name.equals("prepareStatement") || name.equals("prepareCall")) {
                args[0] = translate((String) args[0]);
            }
            Object result = OracleDriver.invoke(pg, method, args);
            if (result instanceof Statement) {
                Class<?> type = method.getReturnType();
                return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type},
                        new StatementHandler(pg, (Connection) proxy, result));
            }
            return result;
        }
    }

    /**
     * Translates SQL passed to Statement methods, binds ARRAY as varchar[] or numeric[], a
     * CustomDatum or BLOB as bytea and NUMBER as numeric, wraps result sets, maps CURSOR out
     * parameters to REF_CURSOR. A refcursor is only readable inside the transaction that opened it,
     * so registering one on an autocommit connection turns autocommit off until close().
     */
    private static class StatementHandler implements InvocationHandler {
        private final Connection pg;
        private final Connection wrapper;
        private final Object target;
        private boolean restoreAutoCommit;

        StatementHandler(Connection pg, Connection wrapper, Object target) {
            this.pg = pg;
            this.wrapper = wrapper;
            this.target = target;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            Class<?>[] params = method.getParameterTypes();
            if (name.equals("getConnection")) {
                return wrapper;
            }
            if (params.length > 0 && params[0] == String.class
                    && (name.startsWith("execute") || name.equals("addBatch"))) {
                args[0] = translate((String) args[0]);
            }
            if (name.equals("setObject") && args[1] instanceof CustomDatum) {
                args[1] = ((CustomDatum) args[1]).toDatum((OracleConnection) wrapper);
            }
            if ((name.equals("setObject") || name.equals("setBlob")) && args[1] instanceof BLOB) {
                // PostgreSQL's setBlob writes an oid large object; the callers' parameters are bytea.
                byte[] bytes = ((BLOB) args[1]).getBytes();
                if (args.length == 2 && args[0] instanceof Integer) {
                    ((PreparedStatement) target).setBytes((Integer) args[0], bytes);
                    return null;
                }
                args[1] = bytes;
                if (args.length > 2 && Integer.valueOf(Types.BLOB).equals(args[2])) {
                    args[2] = Types.BINARY;
                }
                if (name.equals("setBlob")) {
                    ((CallableStatement) target).setBytes((String) args[0], bytes);
                    return null;
                }
            }
            if (name.equals("setObject") && args[1] instanceof NUMBER) {
                args[1] = ((NUMBER) args[1]).bigDecimalValue();
                if (args.length == 2 && args[0] instanceof Integer) {
                    ((PreparedStatement) target).setBigDecimal((Integer) args[0], (BigDecimal) args[1]);
                    return null;
                }
            }
            if ((name.equals("setArray") || name.equals("setObject")) && args[1] instanceof ARRAY) {
                args[1] = toPgArray((ARRAY) args[1]);
            }
            if (name.equals("registerOutParameter") && args[1] instanceof Integer
                    && (Integer) args[1] == OracleTypes.CURSOR) {
                args[1] = Types.REF_CURSOR;
                if (pg.getAutoCommit()) {
                    pg.setAutoCommit(false);
                    restoreAutoCommit = true;
                }
            }
            if (name.equals("registerOutParameter") && args.length == 3 && args[0] instanceof Integer
                    && params[2] == String.class) {
                // PostgreSQL does not take the type name; the function's OUT type (e.g. numeric[]) decides.
                ((CallableStatement) target).registerOutParameter((Integer) args[0], (Integer) args[1]);
                return null;
            }
            if (name.equals("close") && restoreAutoCommit) {
                restoreAutoCommit = false;
                try {
                    OracleDriver.invoke(target, method, args);
                } finally {
                    // Unlike the real driver, closing a statement that registered a CURSOR out
                    // parameter commits all pending work on the shared PostgreSQL connection, not
                    // just this statement's, and then turns autocommit back on.
                    pg.commit();
                    pg.setAutoCommit(true);
                }
                return null;
            }
            Object result = OracleDriver.invoke(target, method, args);
            if (result instanceof ResultSet) {
                return wrap((ResultSet) result, proxy);
            }
            return result;
        }

        private java.sql.Array toPgArray(ARRAY array) throws SQLException {
            Object[] elements = (Object[]) array.getArray();
            if (isNumeric(array, elements)) {
                BigDecimal[] numbers = new BigDecimal[elements.length];
                for (int i = 0; i < elements.length; i++) {
                    numbers[i] = toBigDecimal(elements[i]);
                }
                return pg.createArrayOf("numeric", numbers);
            }
            String[] text = new String[elements.length];
            for (int i = 0; i < elements.length; i++) {
                text[i] = elements[i] == null ? null : elements[i].toString();
            }
            return pg.createArrayOf("varchar", text);
        }

        /** True for a collection type named ...ID_ARRAY, or when every non-null element is a NUMBER. */
        private static boolean isNumeric(ARRAY array, Object[] elements) throws SQLException {
            String type = array.getBaseTypeName();
            if (type != null && type.toUpperCase().endsWith("ID_ARRAY")) {
                return true;
            }
            boolean numbers = false;
            for (Object e : elements) {
                if (e != null && !(e instanceof NUMBER)) {
                    return false;
                }
                numbers |= e != null;
            }
            return numbers;
        }

        private static BigDecimal toBigDecimal(Object e) {
            if (e == null || e instanceof BigDecimal) {
                return (BigDecimal) e;
            }
            if (e instanceof NUMBER) {
                return ((NUMBER) e).bigDecimalValue();
            }
            return new BigDecimal(e.toString().trim());
        }
    }

    private static ResultSet wrap(ResultSet rs, Object statement) {
        return (ResultSet) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                new Class<?>[] {ResultSet.class}, new ResultSetHandler(rs, statement));
    }

    /**
     * getBlob on a bytea column returns a SerialBlob over its bytes (PostgreSQL's own getBlob
     * expects an oid large object); other columns are handed on. Nested result sets (refcursor
     * columns) are wrapped too, and getStatement returns the wrapping statement.
     */
    private static class ResultSetHandler implements InvocationHandler {
        private final ResultSet rs;
        private final Object statement;

        ResultSetHandler(ResultSet rs, Object statement) {
            this.rs = rs;
            this.statement = statement;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("getStatement") && statement != null) {
                return statement;
            }
            if (name.equals("getBlob")) {
                int col = args[0] instanceof String ? rs.findColumn((String) args[0]) : (Integer) args[0];
                int type = rs.getMetaData().getColumnType(col);
                if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY) {
                    byte[] bytes = rs.getBytes(col);
                    return bytes == null ? null : new SerialBlob(bytes);
                }
            }
            Object result = OracleDriver.invoke(rs, method, args);
            if (result instanceof ResultSet && result != rs) {
                return wrap((ResultSet) result, statement);
            }
            return result;
        }
    }
}
