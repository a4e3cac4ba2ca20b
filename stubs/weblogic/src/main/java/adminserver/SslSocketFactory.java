// Stands in for the application server's (WebLogic) t3s client sockets: the RMI client socket
// factory of the SSL connectors, using the socket factory the client's JMX environment gives
// (jmx.remote.tls.socket.factory), else the JDK default.
package adminserver;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import javax.net.ssl.SSLSocketFactory;

public class SslSocketFactory implements RMIClientSocketFactory, Serializable {
  static SSLSocketFactory factory;

  public Socket createSocket(String host, int port) throws IOException {
    return (factory != null ? factory : (SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(host, port);
  }

  public boolean equals(Object o) {
    return o instanceof SslSocketFactory;
  }

  public int hashCode() {
    return 1;
  }
}
