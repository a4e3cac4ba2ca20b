/*
 * A command-line tool that connects to a WebLogic admin server through JNDI, lists the running
 * servers and clusters of the active domain, and deletes persistent messages from one
 * environment's message queue and error queue on the chosen server or cluster. main reads five
 * arguments, then calls init to fill the static MBeanHome and domain name. getServerNames checks
 * that the target exists, and setServerName decides whether it is a cluster. One of two branches
 * then pauses, purges and resumes the queues. All state lives in static fields, so init must run
 * before any lookup, and setServerName must run before isCluster or getServerName is read.
 */
package com.brivanex.activation.util;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;

import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;
import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.JMSDistributedQueueMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.runtime.ClusterRuntimeMBean;
import weblogic.management.runtime.JMSDestinationRuntimeMBean;
import weblogic.management.runtime.JMSServerRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

 public class CleanJMS {
  /**
   * Set by init from the active domain; getMBean passes it with every named lookup.
   */
  private static String domainName;
  private static MBeanHome mbeanhome;
  private static DomainMBean dmbean;
  /**
   * The configured bean of the admin server, recorded by getServerNames.
   */
  private static ServerMBean ambean;

  /**
   * Set only by setServerName; false until then.
   */
  private static boolean isCluster;

  /**
   * The name of the server whose runtime admin listen port equals its configured listen port, as
   * found by getServerNames.
   */
  private static String admin_smbean_name;

  static String url = null;
  /**
   * The credentials and URL come from the command line; host is derived in init.
   */
  static String user = null;
  static String pwd = null;
  static String envId = null;
  static String host = null;

  static Hashtable env = null;

  private static final String JNDI_FACTORY = "weblogic.jndi.WLInitialContextFactory";

  private static String selectedServerName;

  /**
   * Filled by lookupClusterRuntime for the matching cluster and only printed there.
   */
  static int numAliveServers = 0;
  static String aliveServerArray[] = null;

  /**
   * Prefixes a suffix with the environment id; for example, envId "dev" with "ErrorQueue" gives
   * "dev.ErrorQueue".
   */
  private static String buildName(String suffix) {
    return envId + "." + suffix;
  }

  /**
   * Any exception during the lookup, such as a bean that does not exist, is turned into a null
   * return.
   */
  private static WebLogicMBean getMBean(String beanname, String beantype) {
    WebLogicMBean mbean = null;
    try {
      mbean = mbeanhome.getMBean(beanname, beantype, getDomainName());
    } catch (Exception e) {
      mbean = null;
    }

    return mbean;
  }

  /**
   * Scans the server's destinations for an exact name match. A null server bean, a null array or
   * no match all return null.
   */
  private static JMSDestinationRuntimeMBean getDestinationRuntimeMBean(JMSServerRuntimeMBean jmsServerMbean,
      String jmsDest) {
    JMSDestinationRuntimeMBean mbean = null;
    JMSDestinationRuntimeMBean jmsDests[] = null;
    if (jmsServerMbean != null) {
      jmsDests = jmsServerMbean.getDestinations();
    }
    if (jmsDests != null) {
      for (int i = 0; i < jmsDests.length; i++) {
        String name = jmsDests[i].getName();
        if (name.equals(jmsDest)) {
          mbean = jmsDests[i];
          return mbean;
        }
      }
    }
    return null;
  }

  /**
   * Scans every ServerRuntime MBean for an exact name match; it returns null when none matches or
   * the set is empty.
   */
  private static ServerRuntimeMBean lookupServerRuntime(String serverName) {
    Set set = mbeanhome.getMBeansByType("ServerRuntime");
    if (set.size() > 0) {
      ServerRuntimeMBean[] srtmbeans = new ServerRuntimeMBean[set.size()];
      set.toArray(srtmbeans);
      for (int i = 0; i < set.size(); i++) {
        if (serverName.equals(srtmbeans[i].getName())) {
          return srtmbeans[i];

        }
      }
    }
    return null;
  }

  /**
   * Same scan over JMSServerRuntime MBeans, which are matched against JMS server names such as
   * "dev.JMSServer".
   */
  private static JMSServerRuntimeMBean lookupJMSServerRuntime(String serverName) {
    Set set = mbeanhome.getMBeansByType("JMSServerRuntime");
    if (set.size() > 0) {
      JMSServerRuntimeMBean[] srtmbeans = new JMSServerRuntimeMBean[set.size()];
      set.toArray(srtmbeans);
      for (int i = 0; i < set.size(); i++) {
        if (serverName.equals(srtmbeans[i].getName())) {
          return srtmbeans[i];
        }
      }
    }
    return null;
  }

  /**
   * Each name is followed by three spaces; for example, ["a","b"] gives "a   b   ". It is used
   * only for printing.
   */
  private static String JoinServerNames(String[] servernames) {
    String servers = "";
    for (int i = 0; i < servernames.length; i++) {
      servers += servernames[i] + "   ";
    }
    return servers;
  }

  /**
   * Arguments in order are the user, password, t3 URL, environment id and the server or cluster
   * name to clean.
   */
  public static void main(String args[]) {
    // Fewer than five arguments ends the run with status 1; any extra arguments are ignored.
    if (args.length < 5) {
      System.out.println("ERROR: Insuffucent number of arguments.");
      System.out.println("Usage: java CleanJMS wls_user wls_pwd t3://wls_host:wls_port asap_env  wls_server");
      System.exit(1);
    }
    user = args[0];
    pwd = args[1];
    url = args[2];
    envId = args[3];

    String _selectedServer = args[4];

    System.out.println("=======================================================================");
    System.out.println(" CleanJMS : URL[" + url + "]");
    System.out.println(" CleanJMS : USER[" + user + "]");
    System.out.println(" CleanJMS : ENV[" + envId + "]");
    System.out.println(" CleanJMS : SERVER[" + _selectedServer + "]");
    System.out.println("-----------------------------------------------------------------------");

    // init must succeed before any MBean lookup, because every later call uses the mbeanhome it
    // sets.
    try {
      init();
    } catch (Exception ex) {
      System.out.println("ERROR: Exception :" + ex.getMessage());
      System.exit(1);
    }

    // A null result means the domain has neither Server nor Cluster MBeans; an empty array means
    // none of them is running or populated.
    String[] servernames = getServerNames();
    if (servernames == null || servernames.length == 0) {
      System.out.println("ERROR: Can't find running server under domain:" + getDomainName());
      System.exit(1);
    }

    String servers = JoinServerNames(servernames);
    System.out.println("servers__________[" + servers + "]");
    System.out.println("selectedServer___[" + _selectedServer + "]");

    // The name must equal one of the listed server or cluster names.
    if (!Arrays.asList(servernames).contains(_selectedServer)) {
      System.out.println("ERROR: The given server name '" + _selectedServer + "' does not exist in the domain..");
      System.exit(1);
    }

    // Decides which branch below runs, by trying to look the name up as a Cluster MBean.
    setServerName(_selectedServer);
    if (isCluster()) {
      System.out.println(_selectedServer + " is a cluster.");
    }

    System.out.println("-----------------------------------------------------------------------");

    // These names are printed here. Only the JMS server name is reused as is; the queue lookups
    // build their own full destination names.
    String queue_mbean_name = buildName("MessageQueue");
    String queue_error_mbean_name = buildName("ErrorQueue");
    String jmsserver_rmbean_name = buildName("JMSServer");

    System.out.println("QUEUE_______________[" + queue_mbean_name + "]");
    System.out.println("ERROR_QUEUE_________[" + queue_error_mbean_name + "]");
    System.out.println("JMSSERVER_RMBEAN____[" + jmsserver_rmbean_name + "]");
    System.out.println("-----------------------------------------------------------------------");

    // A standalone server uses the JMS server "<envId>.JMSServer"; its destinations are named
    // "<module>!<destination>" after the JMS module "<envId>.asap_jms_module".
    if (!isCluster()) {
      JMSServerRuntimeMBean jmsserver_rmbean = lookupJMSServerRuntime(jmsserver_rmbean_name);
      if (jmsserver_rmbean == null) {
        System.out.println("ERROR: The JMS runtime server " + jmsserver_rmbean_name + " is null...");
        System.exit(1);
      }

      // For example, envId "dev" gives the destination name
      // "dev.asap_jms_module!dev.MessageQueue".
      JMSDestinationRuntimeMBean queue_rmbean = getDestinationRuntimeMBean(jmsserver_rmbean, buildName("asap_jms_module!") + buildName("MessageQueue"));
      JMSDestinationRuntimeMBean queue_error_rmbean = getDestinationRuntimeMBean(jmsserver_rmbean, buildName("asap_jms_module!") + buildName("ErrorQueue"));

      // Each queue is paused before deletion and resumed after it. The selector removes only
      // persistent messages. Any exception resumes both queues and ends the run with status 1.
      try{
      queue_rmbean.pauseConsumption();
      System.out.println("Runtime Queue[" + queue_rmbean.getName() + "] consumption paused.");

      // The selector is a JMS message selector, so non-persistent messages stay in the queue. The
      // return value is the number of messages deleted.
      int k = queue_rmbean.deleteMessages("JMSDeliveryMode = 'PERSISTENT'");
      System.out.println("Runtime Queue[" + queue_rmbean.getName() + "] *** " + k + " *** messages deleted from it.");

      System.out.println("Resuming consuption on the queue " + queue_rmbean.getName() + "...");
      queue_rmbean.resumeConsumption();

      // Delete Messages From Error Queue
      queue_error_rmbean.pauseConsumption();
      System.out.println("Runtime Error Queue[" + queue_error_rmbean.getName() + "] consumption paused.");

      k = queue_error_rmbean.deleteMessages("JMSDeliveryMode = 'PERSISTENT'");
      System.out.println("Runtime Error Queue[" + queue_error_rmbean.getName() + "] *** " + k
          + " *** messages deleted from it.");

      System.out.println("Resuming consuption on the queue " + queue_error_rmbean.getName() + "...");
      queue_error_rmbean.resumeConsumption();
      } catch (Exception ex) {
        System.out.println("main Exception :" + ex.getMessage());
        try {
          queue_rmbean.resumeConsumption();
        } catch (Exception e) {
        }
        try {
          queue_error_rmbean.resumeConsumption();
        } catch (Exception e) {
        }
        System.exit(1);      }

    }
    else {
      // The arrays below keep one entry per cluster member, so the resume loop can reach each
      // queue that the purge loop paused.
      ClusterRuntimeMBean crmbean = null;
      JMSServerRuntimeMBean[] clusterJmsserverRuntimeBeans = null;
      JMSDestinationRuntimeMBean[] clusterJmsQueueRuntimeBeans = null;
      JMSDestinationRuntimeMBean[] clusterJmsErrorQueueRuntimeBeans = null;
      JMSDistributedQueueMBean distributedQueueMBean = null;

      try{
      // Besides returning the runtime bean, this prints the cluster's alive member names. A null
      // result ends the run.
      crmbean = lookupClusterRuntime(getServerName());
      if (crmbean == null) {
        System.out.println("ERROR: The cluster " + getServerName() + "is null...");
        System.exit(1);
      }
      // Member names come from the cluster runtime, and the three arrays are sized to match them.
      String[] serverNames = crmbean.getServerNames();
      System.out.println("Number of Cluster Runtime Servers = " + serverNames.length);

      clusterJmsserverRuntimeBeans = new JMSServerRuntimeMBean[serverNames.length];
      clusterJmsQueueRuntimeBeans = new JMSDestinationRuntimeMBean[serverNames.length];
      clusterJmsErrorQueueRuntimeBeans = new JMSDestinationRuntimeMBean[serverNames.length];

      // Look up the distributed queues for the message queue and the error queue
      distributedQueueMBean = (JMSDistributedQueueMBean) getMBean(buildName("MessageQueue"), "JMSDistributedQueue");
      System.out.println("Cluster Distributed Queue Name = " + distributedQueueMBean.getName());

      JMSDistributedQueueMBean distributedQueueErrorMBean = (JMSDistributedQueueMBean)
                  getMBean(buildName("ErrorQueue"), "JMSDistributedQueue");
      System.out.println("Cluster Distributed Error Queue Name = " + distributedQueueErrorMBean.getName());

      System.out.println("------------------");

      for (int i = 0; i < serverNames.length; i++) {
        // An exception here is printed and ends work on this member only. Array entries already
        // set stay in place, so queues paused before the failure are still resumed by the next
        // loop.
        try{
        System.out.println("Cluster Runtime Server Name[" + i + "] = " + serverNames[i]);

        // lookup
        // JMS Server Runtime MBean
        clusterJmsserverRuntimeBeans[i] = lookupJMSServerRuntime(buildName("JMSServer_" + serverNames[i]));
        System.out.println("Cluster Runtime JMS Server Name[" + i + "] = " + clusterJmsserverRuntimeBeans[i].getName());

        // lookup
        // JMS Queue Runtime MBean for Message Queue
        clusterJmsQueueRuntimeBeans[i] =
              getDestinationRuntimeMBean(clusterJmsserverRuntimeBeans[i], buildName("MessageQueue")
                  + "@" + buildName("JMSServer_" + serverNames[i]));

        System.out.println("Cluster Runtime Queue Name[" + i + "] = " + clusterJmsQueueRuntimeBeans[i].getName());
        clusterJmsQueueRuntimeBeans[i].pauseConsumption();
        System.out.println("Cluster Runtime Queue[" + clusterJmsQueueRuntimeBeans[i].getName()
            + "] consumption paused.");
        // delete all persistent messages

        int k = clusterJmsQueueRuntimeBeans[i].deleteMessages("JMSDeliveryMode = 'PERSISTENT'");
        System.out.println("Cluster Runtime Queue[" + clusterJmsQueueRuntimeBeans[i].getName()
            + "] *** " + k + " *** messages deleted from it.");

        // lookup
        // JMS Queue Runtime MBean for Error Queue
        clusterJmsErrorQueueRuntimeBeans[i] =
              getDestinationRuntimeMBean(clusterJmsserverRuntimeBeans[i], buildName("ErrorQueue")
                  + "@" + buildName("JMSServer_" + serverNames[i]));
        System.out.println("Cluster Runtime Error Queue Name[" + i + "] = "
            + clusterJmsErrorQueueRuntimeBeans[i].getName());
        clusterJmsErrorQueueRuntimeBeans[i].pauseConsumption();
        System.out.println("Cluster Runtime Error Queue[" + clusterJmsErrorQueueRuntimeBeans[i].getName()
            + "] consumption paused.");
        // delete all persistent Error Messages

        k = clusterJmsErrorQueueRuntimeBeans[i].deleteMessages("JMSDeliveryMode = 'PERSISTENT'");
        System.out.println("Cluster Runtime Error Queue[" + clusterJmsErrorQueueRuntimeBeans[i].getName()
            + "] *** " + k + " *** messages deleted from it.");
        System.out.println("..................");
        } catch (Exception ex) {
          System.out.println("main Exception :" + ex.getMessage());
        }
      }

      // Queues are resumed only after every member has been purged, so no member consumes again
      // while others are still being cleaned. A null entry raises an exception, which is printed,
      // and the loop moves on.
      for (int i = 0; i < serverNames.length; i++) {
        try {
        System.out.println("Resuming consuption on the queue " + clusterJmsQueueRuntimeBeans[i].getName() + "...");
        clusterJmsQueueRuntimeBeans[i].resumeConsumption();

        System.out.println("Resuming consuption on the queue " + clusterJmsErrorQueueRuntimeBeans[i].getName()
            + "...");
        clusterJmsErrorQueueRuntimeBeans[i].resumeConsumption();
        } catch (Exception ex) {
          System.out.println("main Exception :" + ex.getMessage());
        }
      }

      } catch (Exception ex) {
        System.out.println("main:Exception:" + ex.getMessage());
        System.exit(1);
      }

    }

  }

  /**
   * Not instantiable; everything is reached through static members.
   */
  private CleanJMS() {
  }

  /**
   * Builds the JNDI environment from the static url, user and pwd, so main must set them first.
   */
  private static void init() throws Exception {
    try {
      env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
      env.put(Context.PROVIDER_URL, url);
      env.put(Context.SECURITY_PRINCIPAL, user);
      env.put(Context.SECURITY_CREDENTIALS, pwd);

      host = url.substring(0, url.lastIndexOf(":") + 1);

      InitialContext ctx = new InitialContext(env);
      // The admin home gives access to the MBeans of the whole domain, and its active domain
      // supplies the name used for the lookups.
      mbeanhome = (MBeanHome) ctx.lookup("weblogic.management.adminhome");
      dmbean = mbeanhome.getActiveDomain();
      domainName = dmbean.getName();
    } catch (Exception ex) {
      System.out.println("init Exception :" + ex.getMessage());
      throw ex;
    }
  }

  /**
   * Returns running server names first, with the admin server at index 0, then the clusters.
   * Exceptions raised for a single bean are swallowed and that bean is skipped.
   */
  private static String[] getServerNames() {
    ServerMBean[] servermbeans = null;
    ClusterMBean[] clustermbeans = null;

    String[] serverName = null;
    String[] clusterName = null;

    Vector activeServerName = new Vector();
    Vector activeClusterName = new Vector();

    Set set = mbeanhome.getMBeansByType("Server");
    Set clusterSet = mbeanhome.getMBeansByType("Cluster");

    if (set.size() > 0) {
      servermbeans = new ServerMBean[set.size()];
      set.toArray(servermbeans);
      for (int i = 0; i < set.size(); i++) {
        try {
          ServerRuntimeMBean srtmbean = lookupServerRuntime(servermbeans[i].getName());
          // A server counts as running only when a ServerRuntime MBean with its name exists.
          if (srtmbean != null) {
            // When the runtime's admin listen port equals the configured listen port, the server
            // is taken as the admin server and placed first in the list.
            if (srtmbean.getAdminServerListenPort() == servermbeans[i].getListenPort()) {
              admin_smbean_name = servermbeans[i].getName();
              ambean = servermbeans[i];
              activeServerName.add(0, servermbeans[i].getName());
            } else {
              activeServerName.addElement(servermbeans[i].getName());
            }
          }
        } catch (Exception ex) {
        }
      }
    }

    if (clusterSet.size() > 0) {
      clustermbeans = new ClusterMBean[clusterSet.size()];
      clusterSet.toArray(clustermbeans);
      for (int i = 0; i < clusterSet.size(); i++) {
        try {
          // A cluster is listed only if at least one server is configured in it; the servers do
          // not have to be running.
          ServerMBean[] cServers = clustermbeans[i].getServers();
          if (cServers.length > 0) {
            activeClusterName.addElement(clustermbeans[i].getName());
          }
        } catch (Exception ex) {
        }
      }
    }

    // Null is returned only when both sets are empty. Otherwise the result can still be empty if
    // no server is running and no cluster has servers.
    if (set.size() == 0 && clusterSet.size() == 0) {
      return null;
    }

    String[] clusters_servers = null;
    serverName = new String[activeServerName.size()];
    activeServerName.toArray(serverName);

    if (activeClusterName.size() > 0) {
      clusterName = new String[activeClusterName.size()];
      activeClusterName.toArray(clusterName);
    }
    // The merged array holds the servers first, then the clusters; for example, servers [admin,
    // m1] and cluster [c1] give [admin, m1, c1].
    clusters_servers = new String[activeServerName.size() + activeClusterName.size()];

    for (int i = 0; i < activeServerName.size(); i++) {
      clusters_servers[i] = serverName[i];
    }
    if (clusterSet.size() != 0) {
      for (int i = 0; i < activeClusterName.size(); i++) {
        clusters_servers[activeServerName.size() + i] = clusterName[i];
      }
    }

    return clusters_servers;
  }

  private static void setDomainName(String SelectedDomainName) throws Exception {
    domainName = SelectedDomainName;
  }

  private static String getDomainName() {
    return domainName;
  }

  private static MBeanHome getMBeanHome() {
    return mbeanhome;
  }

  private static String getAdminSeverName() {
    return admin_smbean_name;
  }

  private static String getServerName() {
    return selectedServerName;
  }

  /**
   * If the name is not a cluster, the lookup fails, and any exception (including a null bean)
   * leaves isCluster false, which selects the standalone branch.
   */
  private static void setServerName(String serverName) {
    try {
      isCluster = false;
      selectedServerName = serverName;
      if (mbeanhome.getMBean(selectedServerName, "Cluster").getType().equalsIgnoreCase("Cluster")) {
        isCluster = true;
      }
    } catch (Exception e) {
      isCluster = false;
    }
  }

  private static String getEnvId() {
    return envId;
  }

  private static boolean isCluster() {
    return isCluster;
  }

  /**
   * Finds the ClusterRuntime MBean whose name equals clusterName, records its alive count and
   * member names in static fields, prints them, and returns the bean. No match, or any exception,
   * returns null.
   */
  private static ClusterRuntimeMBean lookupClusterRuntime(String clusterName) {
    String name = "";
    ClusterRuntimeMBean clusterRuntime = null;
    Set mbeanSet = null;
    Iterator mbeanIterator;
	try {
      mbeanSet = mbeanhome.getMBeansByType("ClusterRuntime");
      mbeanIterator = mbeanSet.iterator();

      while (mbeanIterator.hasNext()) {
        clusterRuntime = (ClusterRuntimeMBean) mbeanIterator.next();
        name = clusterRuntime.getName();
        if (clusterName.equals(name)) {
          numAliveServers = clusterRuntime.getAliveServerCount();
          aliveServerArray = clusterRuntime.getServerNames();

          // The message depends on the alive count, but the list printed is every member name the
          // runtime reports.
          if (numAliveServers == 0) {
            System.out.println("There are no running servers in the cluster.");
          } else {
            System.out.println("The running Managed Servers in the cluster are: ");
            for (int i = 0; i < aliveServerArray.length; i++) {
              System.out.println("(" + aliveServerArray[i] + ")" + "  ");
            }
          }
          return clusterRuntime;
        }
      }
    } catch (Exception e) {
      System.out.println("Exception: " + e);
    }
    return null;
  }

}
