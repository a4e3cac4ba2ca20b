/*
 * Installs, removes or checks a JDBC data source on a WebLogic domain over JMX. The data source is
 * named after the environment id with ".RPCDataSource" added. Construction connects at once to two
 * MBean servers under the admin URL, the edit server and the domain runtime server, and throws if
 * either connection or the first runtime lookup fails. Install and uninstall take the edit lock
 * through startEditSession, change the edit tree, then call saveAndActivate; on failure they undo
 * and cancel the edit, while check only reads the runtime tree. main parses dash options, runs one
 * of the three actions, then closes both connectors.
 */
package com.brivanex.activation.config;

import java.util.Hashtable;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.SSLContext;

import weblogic.management.mbeanservers.edit.EditTimedOutException;
import weblogic.management.mbeanservers.edit.NotEditorException;
import weblogic.management.mbeanservers.edit.ValidationException;

public class JsrpRpcDsConfiguration {
  /**
   * Object name of the edit service MBean, read by startEditSession to reach the
   * ConfigurationManager that owns the edit lock.
   */
  private static final ObjectName EDIT_SERVICE;
  /**
   * Object name of the domain runtime service, whose DomainConfiguration attribute gives
   * domainMBean for read-only lookups.
   */
  private static final ObjectName DOMAIN_RUNTIME_SERVICE;
  /**
   * Both connectors are kept so that close can shut them down separately.
   */
  private JMXConnector editServiceConnector;
  private JMXConnector domainRuntimeServiceConnector;
  private MBeanServerConnection editServiceConnection;
  private MBeanServerConnection domainRuntimeServiceConnection = null;
  /**
   * Set by startEditSession; saveAndActivate, stopEditSession and undoChangesAndCancelEdit invoke
   * operations on it, so they depend on an earlier startEditSession.
   */
  private ObjectName configurationManager;
  /**
   * Editable domain root returned by startEdit; every lookup, create and destroy in the edit tree
   * goes through it, so it stays null until an edit session has started.
   */
  private ObjectName domainConfigurationRoot;
  /**
   * Runtime view of the domain configuration, set at the end of initConnection and used only by
   * checkRPCDataSource.
   */
  private ObjectName domainMBean = null;
  /**
   * True only after both connections opened and DomainConfiguration was read; close sets it back
   * to false.
   */
  private boolean isConnected = false;
  /**
   * Decided in init, either from the properties or from the URL scheme, before initConnection
   * reads it.
   */
  private boolean useSSL = false;
  
  private String adminUrl    = null;
  private String adminUserName      = null;
  private String adminPassword      = null;
  /**
   * Prefixes each resource and JNDI name, and also forms the database user "sarm" plus this value.
   */
  private String envId               = null;
  private String sarmName            = null;
  private String sarmHost            = null;
  private String sarmPort            = null;

  /**
   * When set through setTarget, storeRPCDataSource targets only the server or cluster looked up by
   * this name; when null, it copies the targets of the SARMDataSource resource.
   */
  private String target	= null;

  /**
   * Kept only when given to the constructor; initConnection passes it to ASAPSSLContext when SSL
   * is in use.
   */
  private Properties wlsConfigProps = null;
  
  /**
   * Printed by main when there are no arguments or the single argument "-h".
   */
  private static final String usage = 
      "   Name     :     JsrpRpcDsConfiguration \n" +
      "   Description :     The class file has three functions:\n" +
      "                     1. install RPC datasource.\n" +
      "                     2. uninstall RPC datasource.\n" +
      "                     3. check RPC datasource.\n" +
      "   Invocation  :     java -cp $ASAP_BASE/lib/asaplibcommon.jar:$WL_HOME/lib/weblogic.jar \n" +
      "                        com.brivanex.activation.config.JsrpRpcDsConfiguration \n" +
      "   Option      :     -a applType   ---- Application Type : install,uninstall or check \n" +
      "                     -c url        ---- url (t3/t3s) of Weblogic Admin Server\n" +
      "                     -h hostname   ---- host name for Weblogic Admin Server\n" +
      "                     -n portnumber ---- port number for Weblogic Admin Server\n" +
      "                     -u username   ---- username for Weblogic Admin Server\n" +
      "                     -p password   ---- password for Weblogic Admin Server\n" +
      "                     -i env id     ---- used to identify system id for RPC datasource\n" +
      "                     -s sarmname   ---- the SARM server name used for RPC datasource\n" +
      "                     -m sarmhost   ---- the hostname where the SARM server is running\n" +
      "                     -l sarmport   ---- the port number that the SARM server is listening\n" +
      "                                        ";

  static {
    // The object names are fixed text, so a MalformedObjectNameException is turned into an
    // AssertionError and class loading fails.
    try {
      EDIT_SERVICE =
      new ObjectName("com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean");
      DOMAIN_RUNTIME_SERVICE =
      new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
    } catch (MalformedObjectNameException exception) {
      throw new AssertionError(exception.getMessage());
    }
  }
  
  /**
   * Connects immediately; the properties decide SSL through their INSTALL_WLS_CONFIG_USE_SSL value
   * instead of the URL scheme.
   */
  public JsrpRpcDsConfiguration(String url, String userName, String password, String envId, String sarmName, String sarmHost, String sarmPort, Properties props) throws Exception {
    init(url, userName, password, envId, sarmName, sarmHost, sarmPort, props);
  }

  public JsrpRpcDsConfiguration(String url, String userName, String password, String envId, String sarmName, String sarmHost, String sarmPort) throws Exception {
    init(url, userName, password, envId, sarmName, sarmHost, sarmPort, null);
  }
  
  /**
   * Stores the arguments, picks SSL, then connects; any exception is printed without a stack trace
   * and rethrown, so a caller never receives an unconnected object.
   */
  private void init(String url, String userName, String password, String envId, String sarmName, String sarmHost, String sarmPort, Properties props) throws Exception {
    try {
      adminUrl = url;
      adminUserName = userName;
      adminPassword = password;
      this.envId = envId;
      this.sarmName = sarmName;
      this.sarmHost = sarmHost;
      this.sarmPort = sarmPort;
      
      if (props != null) {
        wlsConfigProps = props;
        
        // Only the value "true", in any letter case, turns SSL on; with properties given, the URL
        // scheme is not looked at.
        if(props.getProperty("INSTALL_WLS_CONFIG_USE_SSL").equalsIgnoreCase("true") )
            useSSL = true;
      } else {
        if ( adminUrl.startsWith("t3s://")) {
          useSSL = true;
        }
      }
      initConnection();
      // initConnection reports failure only through its return value and the flag, so this check
      // turns that failure into an exception for the constructor.
      if ( !isConnected ) throw new Exception("Could not connect to the WebLogic server.");
    } catch (Exception exception) {
      printException(null, exception, false);
      throw exception;
    }
  }

  private boolean initConnection() {
    try {
      String jndiRoot = "/jndi/";
      String editServer = "weblogic.management.mbeanservers.edit";
      String domainServer = "weblogic.management.mbeanservers.domainruntime";
      String editURL = "service:jmx:" + adminUrl + jndiRoot + editServer;
      String domainURL = "service:jmx:" + adminUrl + jndiRoot + domainServer;
      // Create the editServiceConnector for WebLogic Server edit-tree management
      JMXServiceURL editServiceURL = new JMXServiceURL(editURL);
      JMXServiceURL domainServiceURL = new JMXServiceURL(domainURL);
      Hashtable<String, Object> conProps = new Hashtable<String, Object>();
      
      SSLContext sslContext = null;
      
      if ( useSSL ) {
        // Under SSL, the socket factory of the returned context is handed to the JMX connector
        // under the TLS socket factory key.
        sslContext = ASAPSSLContext.getContextKeyStore( wlsConfigProps );
        conProps.put("jmx.remote.tls.socket.factory", sslContext.getSocketFactory());
      }
      
      conProps.put(javax.naming.Context.SECURITY_PRINCIPAL, adminUserName);
      conProps.put(javax.naming.Context.SECURITY_CREDENTIALS, adminPassword);
      // Lets JMXConnectorFactory find the protocol provider for the t3 and t3s schemes in the
      // weblogic.management.remote package.
      conProps.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
          "weblogic.management.remote");
      // 2 * 60 * 1000 = 120000 milliseconds, so each remote request waits up to two minutes.
      conProps.put("jmx.remote.x.request.waiting.timeout", new Long(2 * 60 * 1000L));
      editServiceConnector =
          JMXConnectorFactory.connect(editServiceURL, conProps);
      editServiceConnection = editServiceConnector.getMBeanServerConnection();
      // Create the domainRuntimeServiceConnector for WebLogic Server domain-runtime management
      domainRuntimeServiceConnector =
          JMXConnectorFactory.connect(domainServiceURL, conProps);
      domainRuntimeServiceConnection =
          domainRuntimeServiceConnector.getMBeanServerConnection();
      // Reading DomainConfiguration is the last step, so isConnected becomes true only after the
      // runtime connection has answered a request.
      domainMBean =
          (ObjectName)domainRuntimeServiceConnection.getAttribute(DOMAIN_RUNTIME_SERVICE,
                                                                  "DomainConfiguration");
      isConnected = true;
    } catch (Throwable exception) {
      printException(null, exception, true);
      isConnected = false;
    } finally {
      // close handles each connector in its own try, so a connector that was never opened does not
      // stop the other one from being closed.
      if (!isConnected) {
        close();
      }
    }
    return isConnected;
  }


  /**
   * Takes the edit lock, resolves targets, writes the configuration, then saves and activates.
   * Failures come back as false rather than as exceptions. When the lock cannot be taken, no undo
   * runs here, because startEditSession has already handled its own cleanup.
   */
  public boolean storeRPCDataSource() throws Exception {
    boolean status = false;
    try {
      status = startEditSession();
      if ( !status ) {
        display("Unable to lock session for editing. Terminating the application.");
        return status;
      }
      // Targets are resolved inside the edit session, because getTargets looks them up through
      // domainConfigurationRoot.
      ObjectName[] tms = getTargets();
      storeRPCConnectionPool(tms);
      status = saveAndActivate();
    }  catch (Exception exception) {
      status = false;
      printException(null, exception, false);
      // A failure before saveAndActivate undoes the changes and cancels the edit, as
      // saveAndActivate does on its own failure, so the lock is released.
      undoChangesAndCancelEdit();
    }
    return status;
  }

  /**
   * Has an effect only if called before storeRPCDataSource, which reads the field through
   * getTargets.
   */
  public void setTarget(String target) {
	  this.target	= target;
  }

  /**
   * Destroys the resource if it exists. A missing resource is not an error: the session is still
   * saved and activated, and the activation result is returned.
   */
  public boolean deleteRPCDataSource() throws Exception {
    boolean status = false;
    try {
      status = startEditSession();
      if ( !status ) {
        display("Unable to lock session for editing. Terminating the application.");
        return status;
      }
      ObjectName jdbcSystemResource = null;
      // Looks the resource up by name in the edit tree: envId "E1" gives "E1.RPCDataSource".
      jdbcSystemResource =  (ObjectName)editServiceConnection.invoke(domainConfigurationRoot,
                                                                   "lookupJDBCSystemResource",
                                                                   new Object[] { new String(buildName("RPCDataSource")) },
                                                                   new String[] { "java.lang.String" });
      if (jdbcSystemResource != null) {
        editServiceConnection.invoke(domainConfigurationRoot, "destroyJDBCSystemResource", new Object[] { jdbcSystemResource },
                                     new String[] { "javax.management.ObjectName" });
      }
      status = saveAndActivate();
    } catch (Exception exception) {
      status = false;
      printException(null, exception, false);
      undoChangesAndCancelEdit();
    }
    return status;
  }
  
  /**
   * Read-only: it takes no edit lock and searches the runtime domain configuration. It returns
   * true only when the resource is found, and any exception gives false with a stack trace.
   */
  public boolean checkRPCDataSource() throws Exception {
    boolean status = false;
    try {
      ObjectName jdbcSystemResource = null;
      jdbcSystemResource =  (ObjectName)domainRuntimeServiceConnection.invoke(domainMBean,
                                                                   "lookupJDBCSystemResource",
                                                                   new Object[] { new String(buildName("RPCDataSource")) },
                                                                   new String[] { "java.lang.String" });
      if (jdbcSystemResource != null) {
        status = true;
      } else {
        status = false;
      }
    } catch (Exception exception) {
      status = false;
      printException(null, exception, true);
    }
    return status;
  }
 
  /**
   * Creates or updates the resource. Each sub-bean is configured only if it is non-null, and each
   * driver property is looked up before it is created, so a repeated install updates the existing
   * entries instead of adding new ones. Exceptions are displayed and rethrown so that
   * storeRPCDataSource undoes the edit.
   */
  private void storeRPCConnectionPool(ObjectName[] tms) throws Exception { 
      try {      
        //######################################################
        // Look up or create a JDBCSystemResource MBean
        //######################################################
         
        ObjectName jdbcSystemResource =
          (ObjectName)editServiceConnection.invoke(domainConfigurationRoot,
                                  "lookupJDBCSystemResource",
                                   new Object[] { new String(buildName("RPCDataSource")) },
                                   new String[] { "java.lang.String" });
        // Created only when the lookup found nothing, so a second install reuses the existing
        // resource.
        if (jdbcSystemResource == null) {
          jdbcSystemResource =
            (ObjectName)editServiceConnection.invoke(domainConfigurationRoot,
                                    "createJDBCSystemResource",
                                     new Object[] { new String(buildName("RPCDataSource")) },
                                     new String[] { "java.lang.String" });
        }
        //######################################################
        // Configuring the JDBCResource
        //######################################################
        // Get the JDBC descriptor
        ObjectName jdbcResource =
          (ObjectName)editServiceConnection.getAttribute(jdbcSystemResource,
                            "JDBCResource");

        // set JDBCResource.Name
        Attribute nameAttribute = new Attribute("Name",new String(buildName("RPCDataSource")));
        // The descriptor gets the same name as the system resource, for example
        // "E1.RPCDataSource".
        editServiceConnection.setAttribute(jdbcResource, nameAttribute);

        //######################################################
        // Configuring the JDBCConnectionPoolParams
        //######################################################
        ObjectName poolParms = (ObjectName)editServiceConnection.getAttribute(jdbcResource,
                                                           "JDBCConnectionPoolParams");
        // Pool sizing: the pool starts with no connections (InitialCapacity 0) and holds at most
        // five (MaxCapacity 5); a ShrinkFrequencySeconds of 0 is set as well.
        if (poolParms != null) {
          // set InitialCapacity
          Attribute initialCapacityAttribute = new Attribute("InitialCapacity", 0);
  
          editServiceConnection.setAttribute(poolParms,initialCapacityAttribute);
          // set MaxCapacity
          Attribute maxCapacityAttribute = new Attribute("MaxCapacity", 5);
  
          editServiceConnection.setAttribute(poolParms,maxCapacityAttribute);
          // set ShrinkFrequencySeconds
          Attribute shrinkFrequencyAttribute = new Attribute("ShrinkFrequencySeconds", 0);
  
          editServiceConnection.setAttribute(poolParms,shrinkFrequencyAttribute);
          
          // Connections are tested every 15 seconds and on reserve; a connection used within the
          // last 10 seconds skips the reserve test (SecondsToTrustAnIdlePoolConnection).
          Attribute testFrequencyAttribute = new Attribute("TestFrequencySeconds", 15);
          
          editServiceConnection.setAttribute(poolParms, testFrequencyAttribute);
          
          Attribute testConnAttribute = new Attribute("TestConnectionsOnReserve", true);
          
          editServiceConnection.setAttribute(poolParms, testConnAttribute);
          
          // A TestTableName that starts with "SQL " is run by WebLogic as a statement instead of
          // being read as a table name.
          Attribute testTableAttribute = new Attribute("TestTableName", "SQL ping");
          
          editServiceConnection.setAttribute(poolParms, testTableAttribute);
          
          Attribute statementCacheAttribute = new Attribute("StatementCacheSize", 0);
          
          editServiceConnection.setAttribute(poolParms, statementCacheAttribute);
          
          Attribute removeConnAttribute = new Attribute("RemoveInfectedConnections", false);
          
          editServiceConnection.setAttribute(poolParms, removeConnAttribute);
          
          Attribute secondsToTrustAttribute = new Attribute("SecondsToTrustAnIdlePoolConnection", 10);
          
          editServiceConnection.setAttribute(poolParms, secondsToTrustAttribute);
          
          // A failed connection creation is retried every 2 seconds, and connections left inactive
          // for 15 seconds are reclaimed.
          Attribute conCreatRetryAttribute = new Attribute("ConnectionCreationRetryFrequencySeconds", 2);
          
          editServiceConnection.setAttribute(poolParms, conCreatRetryAttribute);
          
          Attribute conReserveTimeoutAttribute = new Attribute("ConnectionReserveTimeoutSeconds", 0);
          
          editServiceConnection.setAttribute(poolParms, conReserveTimeoutAttribute);
          
          Attribute inactConTimeoutAttribute = new Attribute("InactiveConnectionTimeoutSeconds", 15);
          
          editServiceConnection.setAttribute(poolParms, inactConTimeoutAttribute);
          
          // set StatementCacheType
          Attribute stCacheTypeAttribute = new Attribute("StatementCacheType", "FIXED");
  
          editServiceConnection.setAttribute(poolParms, stCacheTypeAttribute);
        
        }
        //######################################################
        // Configuring the JDBCDriverParams
        //######################################################
        ObjectName JDBCDriverParams = (ObjectName)editServiceConnection.getAttribute(jdbcResource,
                                                                              "JDBCDriverParams");
        if (JDBCDriverParams != null) {
          // The URL comes from buildSYBASEURL: host "db1" and port "4100" give
          // "jdbc:sybase:Tds:db1:4100".
          Attribute urlAttribute = new Attribute("Url", new String(buildSYBASEURL()));
          editServiceConnection.setAttribute(JDBCDriverParams, urlAttribute);
          Attribute driverNameAttribute = new Attribute("DriverName", "com.sybase.jdbc2.jdbc.SybConnectionPoolDataSource");
          editServiceConnection.setAttribute(JDBCDriverParams, driverNameAttribute);
          // The "user" property below holds "sarm" followed by envId. The password comes from the
          // system property SARM_PASSWORD, by default the same as the user: with envId "E1",
          // both are "sarmE1".
          Attribute passwordAttribute = new Attribute("Password",
                                                      System.getProperty("SARM_PASSWORD", "sarm" + envId));
          editServiceConnection.setAttribute(JDBCDriverParams, passwordAttribute);
          
          // The driver Properties bean holds name/value pairs. Six of them follow, each found or
          // created by name and then given its Name and Value: user, serverName, portNumber,
          // databaseName, networkProtocol and USE_METADATA.
          ObjectName driverProperties =
          (ObjectName)editServiceConnection.getAttribute(JDBCDriverParams,
                                                      "Properties");
          
          ObjectName userProperty =
          (ObjectName)editServiceConnection.invoke(driverProperties,
                                            "lookupProperty",
                                            new Object[] { new String("user") },
                                            new String[] { "java.lang.String" });
          if (userProperty == null) {
            userProperty = (ObjectName)editServiceConnection.invoke(driverProperties,
                                                         "createProperty",
                                                         new Object[] { new String("user") },
                                                         new String[] { "java.lang.String" });
          }
          // add Name to Property
          Attribute userAttribute = new Attribute("Name", new String("user"));
          editServiceConnection.setAttribute(userProperty, userAttribute);
          
          // add Value to Property
          Attribute userValueAttribute = new Attribute("Value", new String("sarm" + envId));
          editServiceConnection.setAttribute(userProperty, userValueAttribute);
          
          ObjectName serverProperty =
            (ObjectName)editServiceConnection.invoke(driverProperties,
                                      "lookupProperty",
                                      new Object[] { new String("serverName") },
                                      new String[] { "java.lang.String" });
          if (serverProperty == null) {
            serverProperty =
              (ObjectName)editServiceConnection.invoke(driverProperties,
                                          "createProperty",
                                           new Object[] { new String("serverName") },
                                           new String[] { "java.lang.String" });
          }
          // add Name to Property
          Attribute serverAttribute = new Attribute("Name", new String("serverName"));
          editServiceConnection.setAttribute(serverProperty, serverAttribute);
          
          // add Value to Property
          Attribute serverValueAttribute = new Attribute("Value", new String(sarmHost));
          editServiceConnection.setAttribute(serverProperty, serverValueAttribute);
          
          ObjectName portProperty =
            (ObjectName)editServiceConnection.invoke(driverProperties,
                                      "lookupProperty",
                                      new Object[] { new String("portNumber") },
                                      new String[] { "java.lang.String" });
          if (portProperty == null) {
            portProperty =
              (ObjectName)editServiceConnection.invoke(driverProperties,
                                          "createProperty",
                                           new Object[] { new String("portNumber") },
                                           new String[] { "java.lang.String" });
          }
          // add Name to Property
          Attribute portAttribute = new Attribute("Name", new String("portNumber"));
          editServiceConnection.setAttribute(portProperty, portAttribute);
          
          // add Value to Property
          Attribute portValueAttribute = new Attribute("Value", new String(sarmPort));
          editServiceConnection.setAttribute(portProperty, portValueAttribute);
          
          ObjectName databaseProperty =
            (ObjectName)editServiceConnection.invoke(driverProperties,
                                      "lookupProperty",
                                      new Object[] { new String("databaseName") },
                                      new String[] { "java.lang.String" });
          if (databaseProperty == null) {
            databaseProperty =
              (ObjectName)editServiceConnection.invoke(driverProperties,
                                          "createProperty",
                                           new Object[] { new String("databaseName") },
                                           new String[] { "java.lang.String" });
          }
          // add Name to Property
          Attribute databaseAttribute = new Attribute("Name", new String("databaseName"));
          editServiceConnection.setAttribute(databaseProperty, databaseAttribute);
          
          // add Value to Property
          Attribute databaseValueAttribute = new Attribute("Value", new String(sarmName));
          editServiceConnection.setAttribute(databaseProperty, databaseValueAttribute);
      
          ObjectName networkProtocolProperty =
            (ObjectName)editServiceConnection.invoke(driverProperties,
                                      "lookupProperty",
                                      new Object[] { new String("networkProtocol") },
                                      new String[] { "java.lang.String" });
          if (networkProtocolProperty == null) {
            networkProtocolProperty =
              (ObjectName)editServiceConnection.invoke(driverProperties,
                                          "createProperty",
                                           new Object[] { new String("networkProtocol") },
                                           new String[] { "java.lang.String" });
          }
          // add Name to Property
          Attribute networkProtocolAttribute = new Attribute("Name", new String("networkProtocol"));
          editServiceConnection.setAttribute(networkProtocolProperty, networkProtocolAttribute);
          
          // add Value to Property
          Attribute networkProtocolValueAttribute = new Attribute("Value", new String("Tds"));
          editServiceConnection.setAttribute(networkProtocolProperty, networkProtocolValueAttribute);
          
          ObjectName useMetaDataProperty =
            (ObjectName)editServiceConnection.invoke(driverProperties,
                                      "lookupProperty",
                                      new Object[] { new String("USE_METADATA") },
                                      new String[] { "java.lang.String" });
          if (useMetaDataProperty == null) {
            useMetaDataProperty =
              (ObjectName)editServiceConnection.invoke(driverProperties,
                                          "createProperty",
                                           new Object[] { new String("USE_METADATA") },
                                           new String[] { "java.lang.String" });
          }
          
          // add Name to Property
          Attribute useMetaDataAttribute = new Attribute("Name", new String("USE_METADATA"));
          editServiceConnection.setAttribute(useMetaDataProperty, useMetaDataAttribute);
          
          // add Value to Property
          Attribute useMetaDataValueAttribute = new Attribute("Value", new String("false"));
          editServiceConnection.setAttribute(useMetaDataProperty, useMetaDataValueAttribute); 
        }
        //######################################################
        // Configuring the JDBCDataSourceParams
        //######################################################
        ObjectName JDBCDataSourceParams =
        (ObjectName)editServiceConnection.getAttribute(jdbcResource,
                                                      "JDBCDataSourceParams");
        if (JDBCDataSourceParams != null) {
          // set JNDINames
          String[] jndiNames = new String[] {  buildJNDIName("RPCDataSource") };
          Attribute jndiNamesAttribute = new Attribute("JNDINames", jndiNames);
          editServiceConnection.setAttribute(JDBCDataSourceParams, jndiNamesAttribute);
          // set GlobalTransactionsProtocol
          Attribute globalTransAttribute = new Attribute("GlobalTransactionsProtocol", "None");
          editServiceConnection.setAttribute(JDBCDataSourceParams, globalTransAttribute);
        }
        // Targets are only added; the ones already on a reused resource are not removed first.
        int targetSize = tms.length;
        // addTarget takes one ObjectName, so each target is added with its own call. An empty
        // array adds no target.
        for (int i=0; i < targetSize; i++) {
          editServiceConnection.invoke(jdbcSystemResource, "addTarget", new Object[] { tms[i] },
                                       new String[] { "javax.management.ObjectName" });
        }
      } catch (Exception exception) {
        display("storeRPCConnectionPool : " + exception.getMessage());
        throw exception;
      }
  }


  /**
   * Joins host and port after the fixed "jdbc:sybase:Tds:" prefix; the database name goes into the
   * databaseName driver property instead.
   */
  private String buildSYBASEURL() {
    return "jdbc:sybase:Tds:" + sarmHost + ":" + sarmPort;
  }

  /**
   * With target set, returns a one-element array holding lookupTarget's result for that name.
   * Otherwise it copies the Targets attribute of "<envId>.SARMDataSource", so the RPC data source
   * goes wherever that resource is deployed. Any exception is printed and null is returned.
   */
  private  ObjectName[] getTargets() {
    try {
      if (target != null) {
	ObjectName[] targets = new ObjectName[1];
      	targets[0] = (ObjectName)editServiceConnection.invoke(domainConfigurationRoot,
			"lookupTarget",
			new Object[] { target },
			new String[] { "java.lang.String" });
        return targets;
      }

      ObjectName sarm_jdbc_resource = (ObjectName)editServiceConnection.invoke(domainConfigurationRoot,
                                                                              "lookupJDBCSystemResource",
                                                                              new Object[] { new String(buildName("SARMDataSource")) },
                                                                              new String[] { "java.lang.String" });
      ObjectName[] targets = (ObjectName[])editServiceConnection.getAttribute(sarm_jdbc_resource,"Targets");
    
      return targets;
    } catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads the ConfigurationManager, calls startEdit with a 300000 ms (five minute) wait for the
   * lock and true for an exclusive session, then saves. The Boolean result is unboxed by the
   * callers.
   */
  private Boolean startEditSession() {
    Boolean status = true;
    final int waitTime = 300000; //milliseconds
    final int timeoutTime = -1; //milliseconds;
    try {
      configurationManager =
        (ObjectName)editServiceConnection.getAttribute(EDIT_SERVICE,
                                            "ConfigurationManager");
      domainConfigurationRoot =
        (ObjectName)editServiceConnection.invoke(configurationManager,
                                "startEdit",
                                 new Object[] { new Integer(waitTime),
                                                new Integer(timeoutTime),
                                                new Boolean(true)
                                 },
                                 new String[] { "java.lang.Integer",
                                                "java.lang.Integer",
                                                "java.lang.Boolean"
                                 });                 
     editServiceConnection.invoke(configurationManager, "save", null, null);
     status = true;
    } catch (MBeanException exception) {
        Exception targetException = exception.getTargetException();
       if (targetException instanceof EditTimedOutException) {
         printException(
                   "Could not get the lock to start edit within " +
                   waitTime +
                   "milliseconds.",
                   targetException,
                   true);
       } else if (targetException instanceof NotEditorException) {
         printException("No edit session was started.", targetException, true);
       } else if (targetException instanceof ValidationException) {
         // After a ValidationException, the edit is stopped; a NotEditorException from stopEdit
         // only means there was no session, so it is not printed.
         try {
           editServiceConnection.invoke(configurationManager, "stopEdit", null, null);
         } catch(MBeanException exception1) {
             Exception targetException1 = exception1.getTargetException();
             if (!(targetException1 instanceof NotEditorException) && targetException1 != null)
               printException(null, targetException1, true);
         } catch (Throwable exception1) {
             printException(null, exception1, true);
         }
       } else if (targetException != null) {
         printException(null, targetException, true);
       }
       status = false;
     } catch (Throwable exception) {
         // Any other failure cancels the edit so that no lock is kept, and its own failure is only
         // printed.
         try {
           editServiceConnection.invoke(configurationManager, "cancelEdit", null, null);
         } catch (Throwable exception1) {
            printException(null, exception1, true);
         }
       status = false;
     }
     return status;
  }

  /**
   * Stops the current edit. A NotEditorException, meaning no session exists, and other MBean
   * errors still return true, the latter after printing; only a non-MBean Throwable returns false.
   */
  private Boolean stopEditSession() {
    Boolean status = true;
    try {
      editServiceConnection.invoke(configurationManager,
                         "stopEdit",
                         null,
                         null);
    } catch (MBeanException exception) {
        Exception targetException = exception.getTargetException();
        if (targetException instanceof NotEditorException) {
        } else if(targetException != null){
          printException(null, targetException, true);
        }
        status = true;
    } catch (Throwable exception) {
         printException(null, exception, true);
         status = false;
    }
    return status;
  }

  /**
   * Saves, then activates with a 120000 ms (two minute) timeout and reads the State attribute of
   * the returned task. Whenever the result is false, including every exception path, the finally
   * block undoes the changes and cancels the edit.
   */
  private boolean saveAndActivate() {
     boolean status = false;
     long actOpTimeout = 120000;
     try {
       editServiceConnection.invoke(configurationManager, "save", null, null);
       Object[] activateParams = new Object[1];
       activateParams[0] = new Long(actOpTimeout);
       String[] activateSignature = new String[1];
       activateSignature[0] = "java.lang.Long";
       ObjectName task =
         (ObjectName)editServiceConnection.invoke(configurationManager,
                                   "activate",
                                    activateParams,
                                    activateSignature);
      
       
       Integer stat = (Integer)editServiceConnection.getAttribute(task, "State");
       
       // any activation task state other than 5 counts as success
       if (stat.intValue() != 5) {
         status = true;
       }
      
     } catch (MBeanException exception) {
      // The server's exception is unwrapped: NotEditorException means no edit session is open, and
      // ValidationException means save rejected the changes.
      Exception targetException = exception.getTargetException();
       if (targetException instanceof NotEditorException) {
         printException("No edit session was started.", targetException, true);
       } else if (targetException instanceof ValidationException) {
         printException("Errors occured while saving changes.", targetException, true);
       } else if(targetException != null){
         printException(null, targetException, true);
       }
      status = false;
     } catch (Throwable exception) {
         printException(null, exception, true);
         status = false;
     } finally {
        if ( !status )
            undoChangesAndCancelEdit();
     }
     return status;
  }

  /**
   * Undoes the unactivated changes, then cancels the edit, which releases the lock.
   */
  private void undoChangesAndCancelEdit() {
     // Undo runs before cancel. Both calls share one try, so if the undo throws, the cancel is
     // skipped and only the error is printed.
     try {
        editServiceConnection.invoke(configurationManager,
                                   "undoUnactivatedChanges",
                                    null,
                                    null);

        editServiceConnection.invoke(configurationManager,
                                     "cancelEdit",
                                    null,
                                    null);
     } catch (Throwable exception) {
        printException(null, exception, true);
     }
  }

  /**
   * Each connector is closed in its own try, so a failure on the first still lets the second
   * close; the flag is then cleared.
   */
  public void close() {
    try {
      editServiceConnector.close();
    } catch (Exception exception) {
      printException(null, exception, true);
    }
    try {
      domainRuntimeServiceConnector.close();
      } catch (Exception exception) {
          printException(null, exception, true);
      }
    isConnected= false;
  }

  /**
   * Joins with a dot: "E1" and "RPCDataSource" give "E1.RPCDataSource"; a null envId yields
   * "null.RPCDataSource" through string concatenation.
   */
  private String buildName(String suffix) {
    return envId + "." + suffix;
  }

  private String buildJNDIName(String suffix) {
    return "System." + envId + ".ApplicationType.ServiceActivation.Application.1-0;7-3;ASAP.Comp." + suffix;
  }
  
  /**
   * Follows getCause until it returns null and returns the last throwable; a null argument is
   * rejected with IllegalArgumentException.
   */
  private static Throwable getRootCause(Throwable exception) {
    if ( exception == null ) throw new IllegalArgumentException("Invalid argument specified. Argument should not be null");
    Throwable root = exception;
    while( root.getCause() != null ) {
        root = root.getCause();
    }
    return root;
  }
  
  /**
   * Prints a blank line, then the root cause's message, prefixed by the given message when there
   * is one, on standard output. The stack trace goes to standard error only when requested. Only
   * the root cause is shown, so the outer exceptions' messages are not printed.
   */
  public static void printException(String message, Throwable t, boolean stackTrace) {
      // get the root cause
      t = getRootCause(t);
      System.out.println();
      if (message != null) {
        System.out.println(message + ": " + t.getMessage());
      } else {
        System.out.println(t.getMessage());
      }
      if ( stackTrace ) t.printStackTrace(System.err);
  }

  public static void display(String str) {
    System.out.println(str);
  }

  /**
   * Runs one action from the command line and ends with exit status 1 on any exception that
   * reaches this method.
   */
  public static void main(String[] arg)				   
                   throws Exception {
     JsrpRpcDsConfiguration WLSConfig = null;
     String applType        = null;
     String WLS_url         = null;
     String WLS_host        = null;
     String WLS_port        = null;
     String _adminUserName  = null;
     String _adminPassword  = null;
     String _envId          = null;
     String _sarmName       = null;
     String _sarmHost       = null;
     String _sarmPort       = null;

     // "-h" prints usage only as the sole argument; followed by a value, it is the host option.
     if (arg.length < 1 || (arg.length == 1 && arg[0].equals("-h"))) {
        System.out.println(usage);
        return;
     }
     try {
        int nbrOfArguments = 0;
        String[] arguments = new String[arg.length];
        // rearrange arguments, if it is of type  -h hostname to -hhostname
        for (int i=0; i < arg.length ; ++i) {
           if (arg[i].startsWith("-",0)) {
               arguments[nbrOfArguments] = new String(arg[i]);
               if ((i+1) < arg.length && ! arg[i+1].startsWith("-",0)) {
                   arguments[nbrOfArguments] = arguments[nbrOfArguments] + arg[i+1];
               }
               nbrOfArguments = nbrOfArguments + 1;
           }
        }
        
        // The letter after the dash, in either case, chooses the field, and substring(2) keeps the
        // rest as the value. Unknown letters are ignored, and a repeated option keeps its last
        // value.
        for (int i=0; i < nbrOfArguments ; ++i) {
              if ( arguments[i].startsWith("-A",0) || arguments[i].startsWith("-a",0)) {
                  applType =  arguments[i].substring(2);
              } else if (arguments[i].startsWith("-C",0) || arguments[i].startsWith("-c",0)) {
                  WLS_url = arguments[i].substring(2);
              }
              else if (arguments[i].startsWith("-H",0) || arguments[i].startsWith("-h",0)) {
                  WLS_host = arguments[i].substring(2);
              }
              else if (arguments[i].startsWith("-N",0) || arguments[i].startsWith("-n",0)) {
                  WLS_port = arguments[i].substring(2);
              }
              else if (arguments[i].startsWith("-U",0) || arguments[i].startsWith("-u",0)) {
                  _adminUserName = arguments[i].substring(2);
              }
              else if (arguments[i].startsWith("-P",0) || arguments[i].startsWith("-p",0)) {
                  _adminPassword = arguments[i].substring(2);
              }
              else if (arguments[i].startsWith("-I",0) || arguments[i].startsWith("-i",0)) {
                  _envId = arguments[i].substring(2);
              }
              else if (arguments[i].startsWith("-S",0) || arguments[i].startsWith("-s",0)) {
                  _sarmName = arguments[i].substring(2);
              }
              else if (arguments[i].startsWith("-M",0) || arguments[i].startsWith("-m",0)) {
                  _sarmHost = arguments[i].substring(2);
              }
              else if (arguments[i].startsWith("-L",0) || arguments[i].startsWith("-l",0)) {
                  _sarmPort = arguments[i].substring(2);
              }
        } // for
        
        // The constructor connects at once; a connection failure throws into the catch below,
        // which exits with status 1.
        WLSConfig = new JsrpRpcDsConfiguration(WLS_url, _adminUserName, _adminPassword,  _envId, _sarmName, _sarmHost, _sarmPort);
 
        boolean status = false;
        // Without an -a option, applType is null; the resulting exception also ends in the catch
        // below with status 1.
        if(applType.equals("install")) {
          status = WLSConfig.storeRPCDataSource();
          if ( status ) {
             display("RPC datasource created successfully.");
          } else {
             display("RPC datasource creation failed.");
          }
        } else if(applType.equals("uninstall")) {
              status = WLSConfig.deleteRPCDataSource();

            if ( status ) {
               display("RPC datasource deleted successfully.");
            } else {
               display("RPC datasource deletion failed.");
            }
        } else if ( applType.equals("check")) {
              status = WLSConfig.checkRPCDataSource();
              if ( status ) {
                 display("RPC datasource check completed successfully.");
              } else {
                 display("RPC datasource check failed.");
              }
        } else {
               System.out.println("Wrong application type!!!");
        }
        // The actions report failure as false rather than by throwing, so close is reached after a
        // failed install, uninstall or check as well.
        WLSConfig.close();
     } catch(Exception exception) {
        // Prints the top-level message and stack trace, then exits with status 1 without calling
        // close.
        System.out.println(" Main : Exception :"+exception.getMessage());
        exception.printStackTrace();
        System.exit(1);
     }
  }
}
