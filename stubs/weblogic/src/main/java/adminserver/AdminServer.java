// Stands in for the application server's (WebLogic) admin server: holds the domain's MBean model,
// seeded from a properties file, and serves it over JMX (RMI connectors bound in an RMI registry
// under the edit and domain-runtime service names) on the admin server's listen port, and over SSL
// on its SSL listen port when a key store is given.
// usage: java adminserver.AdminServer <seed.properties>
package adminserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.management.remote.rmi.RMIJRMPServerImpl;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;

public class AdminServer {
  static Bean domainRuntimeService;
  static Properties seed = new Properties();

  public static void main(String[] args) throws Exception {
    try {
      start(args[0]);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
    System.out.println("Admin server of domain " + Bean.domain.name() + " started");
    Thread.sleep(Long.MAX_VALUE);
  }

  public static synchronized void start(String seedFile) throws Exception {
    if (Bean.server != null)
      return;
    try (FileInputStream in = new FileInputStream(seedFile)) {
      seed.load(in);
    }
    // Every server listed in the seed gets a ServerRuntime, so all of them are reported as
    // running, whereas WebLogic's domain runtime lists only the servers that are running.
    System.setProperty("java.rmi.server.hostname", "localhost");
    Bean.server = MBeanServerFactory.newMBeanServer();
    build();
    String[] admin = seed.getProperty("server." + Bean.domain.attrs.get("AdminServerName")).split(":");
    serve(Integer.parseInt(admin[1]), null, null);
    if (seed.getProperty("keystore") != null) {
      File ks = new File(new File(seedFile).getAbsoluteFile().getParentFile(), seed.getProperty("keystore"));
      char[] pw = seed.getProperty("keystore.password").toCharArray();
      if (!ks.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
          "adminserver", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650", "-keystore", ks.getPath(),
          "-storepass", new String(pw), "-keypass", new String(pw)).inheritIO().start().waitFor() != 0)
        throw new IOException("keytool failed for " + ks);
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      try (FileInputStream in = new FileInputStream(ks)) {
        store.load(in, pw);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(store, pw);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);
      serve(Integer.parseInt(admin[2]), ssl, new SslSocketFactory());
    }
  }

  private static void build() throws Exception {
    String d = seed.getProperty("domain");
    String[] servers = seed.getProperty("servers").split(",");
    Bean edit = new Bean("EditService", "EditService", new ObjectName(
        "com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean"));
    edit.sub("ConfigurationManager", "ConfigurationManager");
    new Bean("MBeanTypeService", "MBeanTypeService", new ObjectName(
        "com.bea:Name=MBeanTypeService,Type=weblogic.management.mbeanservers.MBeanTypeService"));
    Bean.task = new Bean("ActivationTask", "ActivationTask");
    Bean.task.attrs.put("State", 4);
    domainRuntimeService = new Bean("DomainRuntimeService", "DomainRuntimeService", new ObjectName(
        "com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean"));
    domainRuntimeService.sub("DomainRuntime", "DomainRuntime").attrs.put("Name", d);
    Bean.domain = domainRuntimeService.add("Domain", d, null);
    domainRuntimeService.attrs.put("DomainConfiguration", Bean.domain.on);
    Bean.domain.attrs.put("AdminServerName", servers[0]);
    Bean.domain.sub("JTA", "JTA");
    Bean.domain.sub("SecurityConfiguration", "SecurityConfiguration").sub("Realm", "DefaultRealm")
        .add("AuthenticationProvider", "DefaultAuthenticator", "AuthenticationProviders").iface =
            "weblogic.security.providers.authentication.DefaultAuthenticatorMBean";
    String[] adminAddr = seed.getProperty("server." + servers[0]).split(":");
    for (String s : servers) {
      String[] addr = seed.getProperty("server." + s).split(":");
      Bean server = Bean.domain.add("Server", s, null);
      server.attrs.put("ListenPort", Integer.valueOf(addr[1]));
      Bean rt = domainRuntimeService.add("ServerRuntime", s, "ServerRuntimes");
      rt.attrs.put("AdminServer", Boolean.valueOf(s.equals(servers[0])));
      rt.attrs.put("ListenAddress", addr[0] + "/" + InetAddress.getByName(addr[0]).getHostAddress());
      rt.attrs.put("SSLListenAddress", rt.attrs.get("ListenAddress"));
      rt.attrs.put("ListenPort", Integer.valueOf(addr[1]));
      rt.attrs.put("SSLListenPort", Integer.valueOf(addr[2]));
      rt.attrs.put("SSLListenPortEnabled", Boolean.TRUE);
      rt.attrs.put("AdminServerListenPort", Integer.valueOf(adminAddr[1]));
      rt.sub("JMSRuntime", "JMSRuntime");
      for (String a : seed.getProperty("runtime." + s, "").split(",")) {
        if (a.isEmpty())
          continue;
        Bean app = rt.add("ApplicationRuntime", a, "ApplicationRuntimes");
        app.attrs.put("ApplicationName", a);
        for (String c : seed.getProperty("components." + s + "." + a, "").split(",")) {
          if (!c.isEmpty())
            app.add("ComponentRuntime", c.substring(0, c.lastIndexOf('=')), "ComponentRuntimes").attrs
                .put("DeploymentState", Integer.valueOf(c.substring(c.lastIndexOf('=') + 1)));
        }
      }
    }
    for (String a : seed.getProperty("apps", "").split(",")) {
      if (a.isEmpty())
        continue;
      String[] v = seed.getProperty("app." + a, ":").split(":", 2);
      Bean app = Bean.domain.add("AppDeployment", a, "AppDeployments");
      app.attrs.put("ApplicationName", a);
      app.attrs.put("VersionIdentifier", v[0].isEmpty() ? null : v[0]);
      for (String t : v[1].split(","))
        if (!t.isEmpty())
          app.invoke("addTarget", new Object[] { Bean.domain.child("Server", t).on }, null);
    }
    for (String c : seed.getProperty("clusters", "").split(",")) {
      if (c.isEmpty())
        continue;
      String[] members = seed.getProperty("cluster." + c).split(",");
      ObjectName[] ons = new ObjectName[members.length];
      for (int i = 0; i < members.length; i++)
        ons[i] = Bean.domain.child("Server", members[i]).on;
      Bean.domain.add("Cluster", c, "Clusters").attrs.put("Servers", ons);
      Bean rt = domainRuntimeService.add("ClusterRuntime", c, null);
      rt.attrs.put("ServerNames", members);
      // AliveServerCount is fixed at the member count and never changes, unlike WebLogic, where it
      // follows the members that are running.
      rt.attrs.put("AliveServerCount", Integer.valueOf(members.length));
    }
    for (String q : seed.getProperty("distributedqueues", "").split(","))
      if (!q.isEmpty())
        Bean.domain.add("JMSDistributedQueue", q, "JMSDistributedQueues");
    for (String j : seed.getProperty("jmsservers", "").split(",")) {
      if (j.isEmpty())
        continue;
      String[] v = seed.getProperty("jmsserver." + j).split(":", 2);
      Bean rt = domainRuntimeService.child("ServerRuntime", v[0]).child("JMSRuntime", v[0])
          .add("JMSServerRuntime", j, "JMSServers");
      for (String n : v[1].split(","))
        addDestination(rt, n);
    }
  }

  /**
   * The runtime beans follow the configuration: each JMS server targeted to a server has a runtime
   * under that server's JMSRuntime, whose destinations are the queues and topics of the JMS modules
   * deployed by a subdeployment targeted to the JMS server, named module!destination. The seeded
   * JMS server runtimes of cluster members stay.
   */
  static void refreshRuntimes() throws Exception {
    for (Bean server : Bean.domain.children("Server")) {
      Bean jms = domainRuntimeService.child("ServerRuntime", server.name()).child("JMSRuntime", server.name());
      for (Bean rt : jms.children("JMSServerRuntime"))
        if (seed.getProperty("jmsserver." + rt.name()) == null && (Bean.domain.child("JMSServer", rt.name()) == null
            || !Bean.domain.child("JMSServer", rt.name()).targets(server)))
          jms.remove(rt);
      for (Bean js : Bean.domain.children("JMSServer")) {
        if (!js.targets(server))
          continue;
        Bean rt = jms.child("JMSServerRuntime", js.name());
        if (rt == null)
          rt = jms.add("JMSServerRuntime", js.name(), "JMSServers");
        Map<String, Boolean> dests = new HashMap<String, Boolean>();
        for (Bean module : Bean.domain.children("JMSSystemResource")) {
          Bean res = module.child("JMS", module.name());
          for (Bean dest : res.children)
            if (dest.type.equals("Queue") || dest.type.equals("Topic")) {
              Bean sd = module.child("SubDeployment", String.valueOf(dest.attrs.get("SubDeploymentName")));
              if (sd != null && sd.targets(js))
                dests.put(module.name() + "!" + dest.name(), Boolean.TRUE);
            }
        }
        for (Bean d : rt.children("JMSDestinationRuntime"))
          if (dests.remove(d.name()) == null)
            rt.remove(d);
        for (String n : dests.keySet())
          addDestination(rt, n);
      }
    }
  }

  /** A destination runtime holding the messages that the seed gives it. */
  private static void addDestination(Bean rt, String name) throws Exception {
    Bean d = rt.add("JMSDestinationRuntime", name, "Destinations");
    for (String m : seed.getProperty("messages." + name, "").split(","))
      if (!m.isEmpty())
        d.messages.add(m);
  }

  private static void serve(int port, SSLContext ssl, RMIClientSocketFactory csf) throws Exception {
    RMIServerSocketFactory ssf = new RMIServerSocketFactory() {
      public ServerSocket createServerSocket(int p) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        // Both connectors listen on the loopback address only, whatever listen address the seed
        // gives the admin server, unlike WebLogic, which listens on the configured address.
        return ssl == null ? new ServerSocket(p, 50, lo) : ssl.getServerSocketFactory().createServerSocket(p, 50, lo);
      }
    };
    Registry registry = LocateRegistry.createRegistry(port, csf, ssf);
    Map<String, Object> env = new HashMap<String, Object>();
    env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
      public Subject authenticate(Object credentials) {
        String[] c = credentials instanceof String[] ? (String[]) credentials : new String[2];
        // Only the one user and password in the seed are accepted; users made with createUser on
        // the realm are never consulted, unlike WebLogic, which authenticates against its realm.
        if (!seed.getProperty("user").equals(c[0]) || !seed.getProperty("password").equals(c[1]))
          throw new SecurityException("Authentication failed for user " + c[0]);
        Subject s = new Subject();
        s.getPrincipals().add(new JMXPrincipal(c[0]));
        return s;
      }
    });
    for (String name : new String[] { "weblogic.management.mbeanservers.edit",
        "weblogic.management.mbeanservers.domainruntime" }) {
      RMIJRMPServerImpl rmi = new RMIJRMPServerImpl(port, csf, ssf, env);
      // JMX is served over plain JDK RMI, where WebLogic uses t3 and t3s; Connect maps the client
      // URLs onto these connectors.
      new RMIConnectorServer(new JMXServiceURL("service:jmx:rmi://localhost:" + port), env, rmi, Bean.server).start();
      registry.bind(name, rmi.toStub());
    }
  }
}
