// Stand-in for the vendor's Oracle JDBC class oracle.jdbc.pool.OracleConnectionCacheManager, handing on to PostgreSQL.
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

/**
 * A simple named connection pool. Cache properties (string values): MinLimit, InitialLimit,
 * MaxLimit (0 or missing: unlimited), InactivityTimeout (seconds); PropertyCheckInterval and
 * MaxStatementsLimit are accepted and ignored. Idle connections past InactivityTimeout are
 * closed (down to MinLimit) whenever the cache is next looked at.
 */
public class OracleConnectionCacheManager {
    public static final int REFRESH_INVALID_CONNECTIONS = 4096;
    public static final int REFRESH_ALL_CONNECTIONS = 8192;

    private static final OracleConnectionCacheManager INSTANCE = new OracleConnectionCacheManager();

    private final Map<String, Cache> caches = new HashMap<String, Cache>();

    private OracleConnectionCacheManager() {
    }

    public static OracleConnectionCacheManager getConnectionCacheManagerInstance() throws SQLException {
        return INSTANCE;
    }

    public synchronized boolean existsCache(String name) throws SQLException {
        return caches.containsKey(name);
    }

    public synchronized void createCache(String name, OracleDataSource ods, Properties props) throws SQLException {
        if (caches.containsKey(name)) {
            throw new SQLException("Connection cache already exists: " + name);
        }
        Cache cache = new Cache(ods, props == null ? new Properties() : props);
        int initial = intProperty(props, "InitialLimit", 0);
        for (int i = 0; i < initial; i++) {
            cache.idle.add(new Idle(ods.openPhysical()));
        }
        caches.put(name, cache);
    }

    public synchronized int getNumberOfActiveConnections(String name) throws SQLException {
        return cache(name).active;
    }

    public synchronized int getNumberOfAvailableConnections(String name) throws SQLException {
        Cache cache = cache(name);
        cache.expire();
        return cache.idle.size();
    }

    public synchronized void refreshCache(String name, int mode) throws SQLException {
        if (mode != REFRESH_INVALID_CONNECTIONS && mode != REFRESH_ALL_CONNECTIONS) {
            throw new SQLException("Unsupported refresh mode: " + mode);
        }
        Iterator<Idle> it = cache(name).idle.iterator();
        while (it.hasNext()) {
            Idle idle = it.next();
            if (mode == REFRESH_ALL_CONNECTIONS || !isValid(idle.conn)) {
                it.remove();
                closeQuietly(idle.conn);
            }
        }
    }

    /** Used by OracleDataSource: an idle or new connection, or null when at MaxLimit. */
    Connection getConnection(String name) throws SQLException {
        Cache cache;
        Connection physical = null;
        synchronized (this) {
            cache = cache(name);
            cache.expire();
            if (!cache.idle.isEmpty()) {
                physical = cache.idle.removeLast().conn;
            } else if (cache.max > 0 && cache.active >= cache.max) {
                return null;
            }
            cache.active++;
        }
        if (physical == null) {
            try {
                physical = cache.ods.openPhysical();
            } catch (SQLException e) {
                synchronized (this) {
                    cache.active--;
                }
                throw e;
            }
        }
        return (Connection) Proxy.newProxyInstance(OracleConnectionCacheManager.class.getClassLoader(),
                new Class<?>[] {Connection.class}, new Logical(cache, physical));
    }

    private void giveBack(Cache cache, Connection physical) {
        boolean keep;
        try {
            keep = !physical.isClosed();
            if (keep && !physical.getAutoCommit()) {
                physical.rollback();
                physical.setAutoCommit(true);
            }
        } catch (SQLException e) {
            keep = false;
        }
        synchronized (this) {
            cache.active--;
            if (keep) {
                cache.idle.add(new Idle(physical));
            }
        }
        if (!keep) {
            closeQuietly(physical);
        }
    }

    private Cache cache(String name) throws SQLException {
        Cache cache = caches.get(name);
        if (cache == null) {
            throw new SQLException("No such connection cache: " + name);
        }
        return cache;
    }

    private static int intProperty(Properties props, String key, int dflt) throws SQLException {
        Object value = props == null ? null : props.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            return dflt;
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Bad connection cache property " + key + "=" + value);
        }
    }

    private static boolean isValid(Connection conn) {
        try {
            return conn.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    private static void closeQuietly(Connection conn) {
        try {
            conn.close();
        } catch (SQLException e) {
            // already unusable
        }
    }

    private static class Idle {
        final Connection conn;
        final long since = System.currentTimeMillis();

        Idle(Connection conn) {
            this.conn = conn;
        }
    }

    private static class Cache {
        final OracleDataSource ods;
        final int min;
        final int max;
        final long timeoutMillis;
        final LinkedList<Idle> idle = new LinkedList<Idle>();
        int active;

        Cache(OracleDataSource ods, Properties props) throws SQLException {
            this.ods = ods;
            this.min = intProperty(props, "MinLimit", 0);
            this.max = intProperty(props, "MaxLimit", 0);
            this.timeoutMillis = intProperty(props, "InactivityTimeout", 0) * 1000L;
        }

        /** Closes idle connections older than InactivityTimeout, oldest first, keeping MinLimit. */
        void expire() {
            if (timeoutMillis <= 0) {
                return;
            }
            long limit = System.currentTimeMillis() - timeoutMillis;
            Iterator<Idle> it = idle.iterator();
            while (it.hasNext() && active + idle.size() > min) {
                Idle i = it.next();
                if (i.since < limit) {
                    it.remove();
                    closeQuietly(i.conn);
                }
            }
        }
    }

    /** The handed-out connection: close() gives the physical connection back to the cache. */
    private class Logical implements InvocationHandler {
        private final Cache cache;
        private final Connection physical;
        private boolean closed;

        Logical(Cache cache, Connection physical) {
            this.cache = cache;
            this.physical = physical;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? proxy == args[0]
                        : name.equals("hashCode") ? System.identityHashCode(proxy) : "Logical " + physical;
            }
            synchronized (this) {
                if (name.equals("close")) {
                    if (!closed) {
                        closed = true;
                        giveBack(cache, physical);
                    }
                    return null;
                }
                if (closed) {
                    if (name.equals("isClosed") || name.equals("isValid")) {
                        return name.equals("isClosed");
                    }
                    throw new SQLException("Connection is closed");
                }
            }
            try {
                return method.invoke(physical, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
