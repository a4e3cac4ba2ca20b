// Stands in for the application server's deployments: the connection pools, data sources and
// session EJBs named in the properties file that the system property "weblogic.deployments" names:
//   pool.<name> = <JDBC URL> <user> <password>
//   datasource.<JNDI name> = <pool>
//   ejb.<JNDI name> = <home interface> <bean class>
//   ejb.<JNDI name>.env.<entry> = <value>      (java:/comp/env/<entry> inside the bean)
package weblogic.jndi;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

public class Deployments {
  private static final ThreadLocal<String> currentEjb = new ThreadLocal<String>();

  static Properties load() throws IOException {
    Properties p = new Properties();
    String file = System.getProperty("weblogic.deployments");
    if (file != null) {
      try (FileInputStream in = new FileInputStream(file)) {
        p.load(in);
      }
    }
    return p;
  }

  /** A connection from the pool of that name. */
  public static Connection poolConnection(String pool) throws SQLException {
    String def;
    try {
      def = load().getProperty("pool." + pool);
    } catch (IOException e) {
      throw new SQLException(e);
    }
    if (def == null)
      throw new SQLException("No pool " + pool);
    String[] f = def.trim().split("\\s+");
    return DriverManager.getConnection(f[0], f.length > 1 ? f[1] : null, f.length > 2 ? f[2] : null);
  }

  /** The object bound under that JNDI name. */
  static Object lookup(String name) throws Exception {
    Properties p = load();
    if (name.startsWith("java:/comp/env/") || name.startsWith("java:comp/env/")) {
      String entry = "ejb." + currentEjb.get() + ".env." + name.substring(name.indexOf("env/") + 4);
      if (p.getProperty(entry) != null)
        return p.getProperty(entry);
    } else if (p.getProperty("datasource." + name) != null) {
      return dataSource(p.getProperty("datasource." + name).trim());
    } else if (p.getProperty("ejb." + name) != null) {
      String[] f = p.getProperty("ejb." + name).trim().split("\\s+");
      return home(name, Class.forName(f[0]), Class.forName(f[1]));
    }
    throw new NameNotFoundException(name);
  }

  private static DataSource dataSource(final String pool) {
    return (DataSource) Proxy.newProxyInstance(Deployments.class.getClassLoader(), new Class[] { DataSource.class }, (p, m, a) -> {
      if (m.getName().equals("getConnection"))
        return poolConnection(pool);
      throw new SQLException(m.getName() + " is not supported");
    });
  }

  /** The home of a stateless session bean: create() makes a bean and returns its remote view. */
  private static Object home(final String name, final Class<?> homeClass, final Class<?> beanClass) {
    return Proxy.newProxyInstance(homeClass.getClassLoader(), new Class[] { homeClass }, (p, m, a) -> {
      if (!m.getName().equals("create"))
        throw new UnsupportedOperationException(m.getName());
      final Object bean = beanClass.getDeclaredConstructor().newInstance();
      currentEjb.set(name);
      try {
        for (Method sm : beanClass.getMethods())
          if (sm.getName().equals("setSessionContext"))
            invoke(bean, sm, new Object[] { null });
        invoke(bean, beanClass.getMethod("ejbCreate"), null);
      } finally {
        currentEjb.remove();
      }
      return Proxy.newProxyInstance(homeClass.getClassLoader(), new Class[] { m.getReturnType() }, (r, bm, ba) ->
          invoke(bean, beanClass.getMethod(bm.getName(), bm.getParameterTypes()), ba));
    });
  }

  private static Object invoke(Object bean, Method m, Object[] args) throws Throwable {
    try {
      return m.invoke(bean, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }
}
