// Stands in for the application server's (WebLogic) t3 JMX client provider.
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

import adminserver.Connect;

public class ClientProvider implements JMXConnectorProvider {
  public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> env) throws IOException {
    return Connect.connector(url, env, false);
  }
}
