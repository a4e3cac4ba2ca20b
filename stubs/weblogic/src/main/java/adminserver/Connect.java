// Stands in for the application server's (WebLogic) t3/t3s JMX client: maps
// service:jmx:t3[s]://host:port/jndi/<name> and the JNDI credentials to the JDK RMI connector.
package adminserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.net.ssl.SSLSocketFactory;

public class Connect {
  public static JMXConnector connector(JMXServiceURL url, Map<String, ?> env, boolean ssl) throws IOException {
    Map<String, Object> e = new HashMap<String, Object>(env);
    // WebLogic's protocol provider packages are dropped, so the JDK RMI connector is used in place
    // of t3.
    e.remove(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES);
    if (env.get(Context.SECURITY_PRINCIPAL) != null)
      e.put(JMXConnector.CREDENTIALS, new String[] { (String) env.get(Context.SECURITY_PRINCIPAL),
          (String) env.get(Context.SECURITY_CREDENTIALS) });
    if (ssl) {
      SslSocketFactory.factory = (SSLSocketFactory) env.get("jmx.remote.tls.socket.factory");
      e.put("com.sun.jndi.rmi.factory.socket", new SslSocketFactory());
    }
    String path = url.getURLPath().substring("/jndi/".length());
    return JMXConnectorFactory.newJMXConnector(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost()
        + ":" + url.getPort() + "/" + path), e);
  }
}
