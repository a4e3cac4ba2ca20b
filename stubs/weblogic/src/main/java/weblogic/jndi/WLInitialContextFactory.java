// Stands in for the application server's (WebLogic) JNDI client: a Context whose lookup gives, for
// "weblogic.management.adminhome", an MBeanHome over the admin server's domain-runtime JMX service
// at PROVIDER_URL (t3://host:port or t3s://host:port); other names from the deployments file
// (Deployments).
package weblogic.jndi;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import adminserver.Home;
import weblogic.management.MBeanHome;

public class WLInitialContextFactory implements InitialContextFactory {
  public Context getInitialContext(Hashtable<?, ?> env) {
    return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class }, (p, m, a) -> {
      if (m.getName().equals("lookup") && "weblogic.management.adminhome".equals(String.valueOf(a[0]))) {
        Hashtable<String, Object> e = new Hashtable<String, Object>();
        e.put(Context.SECURITY_PRINCIPAL, env.get(Context.SECURITY_PRINCIPAL));
        e.put(Context.SECURITY_CREDENTIALS, env.get(Context.SECURITY_CREDENTIALS));
        e.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
        JMXServiceURL url = new JMXServiceURL("service:jmx:" + env.get(Context.PROVIDER_URL)
            + "/jndi/weblogic.management.mbeanservers.domainruntime");
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MBeanHome.class },
            new Home(JMXConnectorFactory.connect(url, e).getMBeanServerConnection(), null));
      } else if (m.getName().equals("lookup")) {
        return Deployments.lookup(String.valueOf(a[0]));
      } else if (m.getName().equals("close")) {
        return null;
      }
      throw new UnsupportedOperationException(m.getName());
    });
  }
}
