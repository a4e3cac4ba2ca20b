/*
 * Connects over JMX to a WebLogic admin server to install, remove or report the JDBC data sources,
 * JMS server, JDBC store, JMS module resources and JTA timeout for one system id, or to add the
 * chosen server as an application target. Construction opens two connections, one to the edit
 * MBean server and one to the domain runtime MBean server. initialize() then reads MBeans into
 * fields and fills the shared configProperties table. Changes go through an edit session:
 * startEditSession locks and yields the edit root, the configure and remove methods act on it,
 * saveAndActivate commits or undoes, and stopEditSession releases the lock. Every name derives
 * from the system id, so setSystemID must come before initialize and any action.
 */
package com.brivanex.activation.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.net.ssl.SSLContext;

import weblogic.management.mbeanservers.edit.EditTimedOutException;
import weblogic.management.mbeanservers.edit.NotEditorException;
import weblogic.management.mbeanservers.edit.ValidationException;

/**
 * One instance holds one pair of JMX connections, one selected server and one system id, with all
 * looked-up MBean names kept as instance fields. Implementing ASAPConfigConstants lets
 * configureJTA and configureJMSResources use TIMEOUT, REDELIVERYLIMIT and
 * REDELIVERY_DELAY_OVERRIDE without qualification.
 */
public class ASAPConfiguration implements ASAPConfigConstants {


  /**
   * Fixed names of the two service MBeans. Edit sessions begin from EDIT_SERVICE's
   * ConfigurationManager attribute. Runtime lookups begin either from DOMAIN_RUNTIME_SERVICE or
   * from domainMBean, which is read from it.
   */
  public static final ObjectName EDIT_SERVICE;
  public static final ObjectName DOMAIN_RUNTIME_SERVICE;

  /**
   * Placed in the connection environment under jmx.remote.x.request.waiting.timeout, so both
   * connectors get the same value. It is a boxed Long because the environment map holds objects.
   */
  private static final Long JMX_REQUEST_WAITING_TIMEOUT =
  		new Long(120000L);

  static {
    // ObjectName's constructor declares the checked MalformedObjectNameException. The static
    // finals are therefore assigned inside a static block, where the exception can be caught.
    try  {
      EDIT_SERVICE =
        new ObjectName(
          "com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean");
      DOMAIN_RUNTIME_SERVICE =
        new ObjectName(
          "com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
    }
    catch (MalformedObjectNameException e) {
      // A static initializer cannot throw a checked exception, so the failure becomes an Error.
      // Class initialization then fails instead of leaving the two constants unassigned.
      throw new AssertionError(e.getMessage());
    }
  }

  /**
   * Assigned only by main from the command-line arguments. Because it is static, it is shared by
   * every instance in the JVM.
   */
  private static ASAPConfigMenu menu;

  /**
   * Read in initConnection from the domain configuration's AdminServerName attribute and returned
   * by getAdminSeverName.
   */
  private String adminServerName;
  /**
   * The connectors own the network connections and are closed by close(). The two
   * MBeanServerConnection fields below are views obtained from them and are usable only while the
   * connectors are open.
   */
  private JMXConnector editServiceConnector = null;
  private JMXConnector domainRuntimeServiceConnector = null;
  private MBeanServerConnection editServiceConnection = null;
  private MBeanServerConnection domainRuntimeServiceConnection = null;
  /**
   * Edit-tree ConfigurationManager, assigned by startEditSession. Once it is non-null, close()
   * invokes cancelEdit on it before disconnecting, so a pending edit is not left holding the lock.
   */
  private ObjectName configurationManager = null;
  /**
   * Root of the edit tree, returned by startEdit. Every configure and remove method creates, finds
   * and destroys objects under it, so those methods need a started edit session.
   */
  private ObjectName domainConfigurationRoot = null;
  /**
   * Domain configuration MBean read through the runtime connection. Read-only lookups start here:
   * the JMS server, data sources, JDBC store, server and application deployments.
   */
  private ObjectName domainMBean = null;
  /**
   * Runtime MBean of the selected server, assigned by initialize(). JMS runtime and application
   * runtime lookups read from it, so they need initialize() to have run first.
   */
  private ObjectName serverRuntimeMBean = null;
  /**
   * Multi data source MBeans, one per schema. configureMultiDataSources assigns them when a RAC
   * connect string is set.
   */
  private ObjectName srp_multi_ds_mbean = null;
  private ObjectName adm_multi_ds_mbean = null;
  private ObjectName nep_multi_ds_mbean = null;
  private ObjectName sarm_multi_ds_mbean = null;
  private ObjectName ctrl_multi_ds_mbean = null;
  /**
   * Member data source MBeans with one slot per comma-separated RAC entry. Index idx holds the
   * data source suffixed -(idx+1), so slot 0 holds the -1 member.
   */
  private ObjectName[] srp_rac_ds_mbean = null;
  private ObjectName[] adm_rac_ds_mbean = null;
  private ObjectName[] nep_rac_ds_mbean = null;
  private ObjectName[] sarm_rac_ds_mbean = null;
  private ObjectName[] ctrl_rac_ds_mbean = null;

  /**
   * Single data source MBeans. They are filled either by initJDBCResources from the runtime tree
   * or by configureJDBCs during install, and resetMBeans clears them.
   */
  private ObjectName srp_ds_mbean = null;
  private ObjectName adm_ds_mbean = null;
  private ObjectName sarm_ds_mbean = null;
  private ObjectName ctrl_ds_mbean = null;
  private ObjectName nep_ds_mbean = null;
  /**
   * JMS server, destination, store, JTA and connection factory MBeans. initMBeans fills them from
   * the runtime tree, and the install steps overwrite them with the edit-tree names they create.
   */
  private ObjectName jmsserver_mbean = null;
  private ObjectName xvt_topic_mbean = null;
  private ObjectName jvt_topic_mbean = null;
  private ObjectName oca_event_topic_mbean = null;
  private ObjectName queue_mbean = null;
  private ObjectName oca_queue_mbean = null;
  private ObjectName queue_error_mbean = null;
  private ObjectName cmws_queue_mbean = null;
  private ObjectName asapws_queue_mbean = null;
  private ObjectName jms_store_mbean = null;
  private ObjectName jta_mbean = null;
  private ObjectName jms_conn_factory_mbean = null;
  private ObjectName srp_cp_mbean = null;
  private ObjectName adm_cp_mbean = null;
  private ObjectName sarm_cp_mbean = null;
  private ObjectName ctrl_cp_mbean = null;
  private ObjectName nep_cp_mbean = null;
  /**
   * Read from the runtime domain's Name attribute in initConnection. This is separate from the
   * domain_name entry in configProperties, which main copies from it.
   */
  private String domainName = null;
  private String adminUrl = null;
  private String adminUserName = null;
  private String adminPassword = null;
  /**
   * Trimmed, comma-separated host:port:service entries. racDB is true exactly when the last
   * setRacDBConnectString call received a non-blank value, and racDB switches install and
   * uninstall to the multi data source path.
   */
  private String racDBConnectString = null;
  /**
   * Set true only at the very end of a fully successful initConnection, and set false by close().
   * connect() uses it to skip reconnecting.
   */
  private boolean isConnected = false;
  private boolean useSSL = false;
  private boolean racDB = false;

  /**
   * Shared state read by the getters below. It holds jsrp_systemid, server_name, domain_name, the
   * three *_storeenabled flags and one Properties per data source name (keys server, user,
   * password, db_hostname, db_port). init creates it, so values can be set right after
   * construction. Hashtable rejects null keys and values.
   */
  private Hashtable<String, Object> configProperties = null;

  /**
   * Properties given to the four-argument constructor, also passed to ASAPSSLContext when the SSL
   * context is built. The other constructors leave it null.
   */
  private Properties wlsConfigProps = null;

    public ASAPConfiguration(String url, String username, String password)
        throws Exception {
        init(url, username, password);
    }

    public ASAPConfiguration(String hostname, String port, String username, String password)
        throws Exception {

		String url = "t3://" + hostname + ":" + port;
		init(url, username, password);
    }


    public ASAPConfiguration(String url, String username,
			     String password,
                             Properties props)
        throws Exception {

		if (props != null) {
			this.wlsConfigProps = props;
	    		String useSslSetting = props.getProperty("INSTALL_WLS_CONFIG_USE_SSL");
	    		if (useSslSetting.equalsIgnoreCase("true"))
				useSSL = true;
		}

		init(url, username, password);
    }

    /**
     * Shared by all constructors. It stores the credentials, creates an empty configProperties
     * table, connects, and turns a failed connection into an exception so that no unconnected
     * instance is returned. The failure is printed without a stack trace and then rethrown.
     */
    private void init(String url, String username, String password)
        throws Exception {
	try {
        	adminUrl = url;
        	adminUserName = username;
        	adminPassword = password;
        	// A fresh table on each call. Everything set through setSystemID, setServerName and
        	// the data source setters is stored here.
        	configProperties = new Hashtable();

        	display("WLS Admin URL: "+adminUrl);

		// Look for t3s as a signal to use SSL.
		if (adminUrl.startsWith("t3s://"))
			useSSL = true;

        	// On failure, initConnection has already printed the cause and closed the connectors.
        	// Here the false flag becomes the exception the constructors declare.
        	initConnection();

        	if (!isConnected)
            		throw new Exception("Could not connect to the WebLogic server.");
	} catch (Exception e) {
		printException(null, e, false);
		throw e;
	}
    }

    /**
     * Builds two JMX service URLs from the admin URL and opens a connector to each with the same
     * environment. It then reads the domain name, the domain configuration MBean and the admin
     * server name. If any step fails, isConnected stays false and the finally block closes what
     * was opened. The return value is the new connection state.
     */
    private boolean initConnection() {
        try {
            String jndiRoot = "/jndi/";
            String editServer = "weblogic.management.mbeanservers.edit";
            String domainServer = "weblogic.management.mbeanservers.domainruntime";
            String editURL = "service:jmx:" + adminUrl + jndiRoot + editServer;
            String domainURL = "service:jmx:" + adminUrl + jndiRoot + domainServer;
            JMXServiceURL editServiceURL = new JMXServiceURL(editURL);
            JMXServiceURL domainServiceURL = new JMXServiceURL(domainURL);
            Hashtable conProps = new Hashtable();

            SSLContext sslContext = null;

            // The SSL context is built only when SSL is on. Its socket factory is passed under
            // jmx.remote.tls.socket.factory, so both connectors use it.
            if (useSSL) {
                sslContext = ASAPSSLContext.getContextKeyStore(wlsConfigProps);
                conProps.put("jmx.remote.tls.socket.factory", sslContext.getSocketFactory());
	    }
            // The admin user and password go in as the JNDI security principal and credentials.
            // The protocol provider package tells JMXConnectorFactory which package prefix to
            // search for the connector provider matching the URL's protocol.
            conProps.put(Context.SECURITY_PRINCIPAL, adminUserName);
            conProps.put(Context.SECURITY_CREDENTIALS, adminPassword);
            conProps.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
                                "weblogic.management.remote");

	    conProps.put("jmx.remote.x.request.waiting.timeout",
			  JMX_REQUEST_WAITING_TIMEOUT);

            // Connect to edit service
            editServiceConnector =
                    JMXConnectorFactory.connect(editServiceURL, conProps);
            // Both connectors are opened with the same conProps. They therefore authenticate as
            // the same user, with the same timeout and SSL settings.
            editServiceConnection = editServiceConnector.getMBeanServerConnection();

            // Connect to domain runtime service
            domainRuntimeServiceConnector =
                    JMXConnectorFactory.connect(domainServiceURL, conProps);
	    domainRuntimeServiceConnection=domainRuntimeServiceConnector.getMBeanServerConnection();

	    // Get domain name
	    ObjectName domainRunTime = getDomainRuntimeMBean();
	    // The domain runtime MBean's Name attribute is the active domain name. getActiveDomainName
	    // returns it, and main copies it into configProperties.
	    domainName = (String) domainRuntimeServiceConnection.getAttribute(domainRunTime, "Name");

	    //Get admin server name
	    domainMBean = (ObjectName) domainRuntimeServiceConnection.getAttribute(DOMAIN_RUNTIME_SERVICE,"DomainConfiguration");
	    // domainMBean is the domain configuration as seen through the runtime server.
	    // AdminServerName is read from it, and later read-only lookups also start from it.
	    adminServerName = (String)domainRuntimeServiceConnection.getAttribute(domainMBean, "AdminServerName");
	    // Set only after every read above has succeeded, so a partly initialized connection never
	    // counts as connected.
	    isConnected = true;

        } catch (Exception e) {
			// Print the stack trace of the real exception instead of this
			// one.
            printException(null, e, true);
            isConnected = false;
        } finally {
            // On failure, both connectors are closed before false is returned. close() prints its
            // own errors instead of throwing them.
            if (!isConnected)
                close();
        }
        return isConnected;
    }

    /**
     * (re)connect to the server. It only tries to connect if there is no
     * current connection
     */
    public boolean connect() {

	// After close(), this reopens both connectors with the URL and credentials kept from
	// construction. It reports the resulting state instead of throwing.
	if (!isConnected)
        	initConnection();
	else
		display("There is already a connection.");

	return isConnected;
    }

    /** Close the connection to weblogic server and cleanup */
    public void close() {

        // If an edit session was ever started, cancelEdit is invoked before the edit connector
        // closes. The two closes sit in separate try blocks, so a failure on the edit side still
        // lets the runtime connector close.
        try {
        	if (configurationManager != null)
			invokeAction(editServiceConnection, configurationManager, "cancelEdit", null, null);
            	editServiceConnector.close();
        } catch (Exception e) {
            printException(null, e, true);
        }

        try {
	    domainRuntimeServiceConnector.close();
        } catch (Exception e) {
            printException(null, e, true);
        }

        // The instance is reported as disconnected even if one of the closes failed.
        isConnected = false;
    }

    /** Gets the connection state to the server */
    public boolean isConnected() {
        return isConnected;
    }

    public boolean getUseSSL() { return useSSL; }

    /** Gets the connection to WebLogic Edit mbean server */
    public MBeanServerConnection getEditServiceConnection() {
        return editServiceConnection;
    }

    /**
     * Gets the connection to WebLogic runtime mbean server
     */
    public MBeanServerConnection getDomainRuntimeServiceConnection() {
        return domainRuntimeServiceConnection;
    }

    /**
     * Null until startEditSession has run.
     */
    public ObjectName getEditConfigurationManager() {
        return configurationManager;
    }

    /**
     * The edit-tree root returned by the most recent startEdit. It is null before the first edit
     * session.
     */
    public ObjectName getEditDomainConfigurationRoot() {
        return domainConfigurationRoot;
    }

    /**
     * The same object as domainMBean: the domain configuration read through the runtime
     * connection.
     */
    public ObjectName getDomainRuntimeConfigurationRoot() {
        return domainMBean;
    }

    public String getActiveDomainName() {
        return domainName;
    }

    /**
     * public method to get all Server names from weblogic server domain.
     */
    public String[] getServerNames() {

        // Reads ServerRuntimes, one per running server, and returns their names with the admin
        // server moved to index 0. Runtimes [ms1, AdminServer, ms2] give [AdminServer, ms1, ms2].
        // It returns null when there are no runtimes, and also when any read fails, after printing
        // the failure.
        String[] serverNames = null;
        Vector<String> activeServerName = new Vector();

        try {
            ObjectName[] serverRunTimes = (ObjectName[]) domainRuntimeServiceConnection.
                    getAttribute(DOMAIN_RUNTIME_SERVICE, "ServerRuntimes");
            if (serverRunTimes != null) {
                // An empty runtime array gives null rather than an empty array, so callers need to
                // test only for null.
                if (serverRunTimes.length <= 0) {
                    return null;
                }
            }

            int slength = serverRunTimes.length;
            for (int i = 0; i < slength; i++) {
                // Get server name and admin flag
                String name = (String) domainRuntimeServiceConnection.getAttribute(serverRunTimes[i],
                             "Name");
                boolean isAdmin = ((Boolean) domainRuntimeServiceConnection.getAttribute(serverRunTimes[i],
                                   "AdminServer")).booleanValue();

                // Add active server to list
                if (isAdmin) {
                    // Set admin server always the first element of activeServerName list.
                    activeServerName.add(0, name);
                } else {
                    activeServerName.addElement(name);
                }
            }

            if (activeServerName.size() == 0) {
                return null;
            }

            serverNames = new String[activeServerName.size()];
            activeServerName.toArray(serverNames);
        } catch (Exception e) {
            printException("getServerNames:Exception", e, true);
        }

        return serverNames;
    }

    /**
     * Runtime MBean of the domain itself, whose Name is the active domain name. Whatever the
     * connection throws propagates to the caller.
     */
    public ObjectName getDomainRuntimeMBean() throws Exception {
        return (ObjectName) domainRuntimeServiceConnection.getAttribute(
                DOMAIN_RUNTIME_SERVICE, "DomainRuntime");
    }

    public String getAdminSeverName() {
        return adminServerName;
    }

    /**
     * Looks up the selected server's runtime MBean by the server_name stored in configProperties
     * and returns its ListenPort. A server that is not running has no runtime MBean, which becomes
     * an exception naming the server. All failures are printed and rethrown.
     */
    public int getPortNumOfTargetServer() throws Exception {
        ObjectName serverMbean;
        Integer port;

        try {
            serverMbean = getServerRuntimeMBean(this.getServerName());
            if (serverMbean == null) {
                throw new Exception("Could not find the Weblogic Server " +
                                    this.getServerName());
            }
            port = (Integer) domainRuntimeServiceConnection.getAttribute(serverMbean, "ListenPort");
        } catch (Exception e) {
            printException("getPortNumOfTargetServer:Exception", e, false);
            throw e;
        }

        return port.intValue();
    }

    /**
     * Returns the selected server's SSLListenPort, or 0 when SSLListenPortEnabled is false, so
     * callers can read 0 as no SSL port. Lookup failures are handled as in
     * getPortNumOfTargetServer.
     */
    public int getSslPortNumOfTargetServer() throws Exception {
        ObjectName serverMbean;
        Integer port;
        Boolean isSSLEnabled;

        try {
            serverMbean = getServerRuntimeMBean(this.getServerName());
            if (serverMbean == null)
                throw new Exception("Could not find the Weblogic Server " +
                                    this.getServerName());
	    port = (Integer)domainRuntimeServiceConnection.getAttribute(serverMbean,
                                                                        "SSLListenPort");
	    isSSLEnabled = (Boolean)domainRuntimeServiceConnection.getAttribute(serverMbean,
                                                                        "SSLListenPortEnabled");
	    if (!isSSLEnabled.booleanValue())
		return 0;
	    else
		return port.intValue();

       } catch (Exception e) {
            printException("getSslPortNumOfTargetServer:Exception", e, false);
            throw e;
	}
    }

    /**
     * Returns everything after the first slash of ListenAddress. hostA/addrA gives addrA, and a
     * value with no slash comes back whole, because indexOf gives -1 and substring then starts at
     * 0.
     */
    public String getIPOfTargetServer() throws Exception {
        String listenAddress;
        ObjectName serverMbean;

        try {
            serverMbean = getServerRuntimeMBean(this.getServerName());
            if (serverMbean == null) {
                throw new Exception("Could not find the Weblogic Server " +
                                    this.getServerName());
            }
            listenAddress = (String) domainRuntimeServiceConnection.getAttribute(serverMbean, "ListenAddress");
            return (listenAddress.substring(listenAddress.indexOf("/") + 1));
        } catch (Exception e) {
            printException("getIPOfTargetServer:Exception", e, false);
            throw e;
        }
    }

    /**
     * Applies the same slash rule as getIPOfTargetServer to SSLListenAddress.
     */
    public String getSslIPOfTargetServer() throws Exception {
        String sslListenAddress;
        ObjectName serverMbean;

        try {
            serverMbean = getServerRuntimeMBean(this.getServerName());
            if (serverMbean == null) {
                throw new Exception("Could not find the Weblogic Server " +
                                    this.getServerName());
            }
            sslListenAddress = (String) domainRuntimeServiceConnection.getAttribute(serverMbean, "SSLListenAddress");
            return (sslListenAddress.substring(sslListenAddress.indexOf("/") + 1));
        } catch (Exception e) {
            printException("getSslIPOfTargetServer:Exception", e, false);
            throw e;
        }
    }


    /**
     * initialization method to get all mbeans according to parameter.
     */
    public void initialize()
        throws Exception {
        // initMBeans builds every name from getSystemID, and the server runtime lookup uses
        // server_name. Both values must therefore be set before this runs; main sets them first.
        try {
            initMBeans();
	    // Read last, after the configuration MBeans. The application and JMS runtime lookups
	    // depend on it.
	    serverRuntimeMBean = getServerRuntimeMBean(this.getServerName());
        } catch (Exception e) {
            printException("initialize:Exception", e, false);
            throw e;
        }
    }


    /**
     * initialization method to get all mbeans according to parameter. Override
     * the default server name and system id.
     */
    public void initialize(String selectedServerName, String selectedSystemId)
        throws Exception {
        // Stores the server name and system id, then runs the plain initialize(). A null system id
        // makes the Hashtable put throw, and that exception is printed and rethrown.
        try {
            setServerName(selectedServerName);
	    setSystemID(selectedSystemId);
            initialize();
        } catch (Exception ex) {
                display("initialize:Exception:" + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Clears only the JMS server, JMS store, data source and pool fields. Destinations, the
     * connection factory, JTA and the RAC arrays keep their values. It runs before the re-read in
     * initMBeans and after uninstall.
     */
    private void resetMBeans () throws Exception {

	try {
		jmsserver_mbean = null;
		jms_store_mbean = null;
		adm_ds_mbean = null;
		sarm_ds_mbean = null;
		ctrl_ds_mbean = null;
		nep_ds_mbean = null;
		srp_ds_mbean = null;
		adm_cp_mbean = null;
		sarm_cp_mbean = null;
		ctrl_cp_mbean = null;
		nep_cp_mbean = null;
		srp_cp_mbean = null;
	} catch (Exception e) {
		printException("resetMBeans:Exception", e, false);
		throw e;
	}
    }

    /**
     * Rebuilds the configuration MBean fields from the runtime tree for the current system id,
     * then derives the three store-enabled flags from the JMS server. Destinations and the
     * connection factory are looked up only when the JMS module exists. Each of those lookups that
     * fails leaves its field null instead of stopping the rest. A failing JMS store or JTA read
     * ends the method; the exception is printed and rethrown.
     */
    private void initMBeans() throws Exception {
    	ObjectName asapJmsModule = null;
    	ObjectName asapJmsResource = null;
	String storeEnabled;

	try {
		// Starting from null means that, if an exception stops this method part way, the fields it
		// has not reached do not keep values from an earlier call.
		resetMBeans();

    		// JMS SERVER
    		jmsserver_mbean =
        		getJMSServerMBean(buildName("JMSServer"));

    		//Get ASAP JMS Module;
        	asapJmsModule = getJMSRuntimeModule(buildName("asap_jms_module"));

        	// JMSResource is the module's descriptor bean, and queues, topics and the connection
        	// factory are found under it. Without the module they are not looked up and keep
        	// whatever they held before.
        	if (asapJmsModule != null) {
            		// Get JMSResources
            		asapJmsResource =
                		(ObjectName) domainRuntimeServiceConnection.getAttribute(asapJmsModule,
                                                 "JMSResource");
        	}

    		// JMS Queues, if asapJmsResource == null following code is skipped
    		//jms queue mbean (MessageQueue)
    		if (asapJmsResource != null) {
        		// initJMSQueue and initJMSTopic swallow lookup errors, so one missing destination
        		// gives a null field without affecting the others.
        		queue_mbean = initJMSQueue(buildName("MessageQueue"),
                                           asapJmsResource);

			// OCAMessageQueue
        		oca_queue_mbean = initJMSQueue(buildName("OCAMessageQueue"),
                                           asapJmsResource);

        		// ErrorQueue
        		queue_error_mbean =
            			initJMSQueue(buildName("ErrorQueue"),
                                     asapJmsResource);

        		//JVTEventTopic
			jvt_topic_mbean = initJMSTopic(buildName("JVTEventTopic"),
                                      asapJmsResource);

        		//XVTEventTopic
			xvt_topic_mbean = initJMSTopic(buildName("XVTEventTopic"),
                                      asapJmsResource);

        		//OCAEventTopic
			oca_event_topic_mbean = initJMSTopic(buildName("OCAEventTopic"),
                                            asapJmsResource);

      			//CMWSAdapterQueue
        		cmws_queue_mbean = initJMSQueue(buildName("CMWSAdapterQueue"),
                                            asapJmsResource);		
					
      			//WebServiceQueue
        		asapws_queue_mbean = initJMSQueue(buildName("WebServiceQueue"),
                                            asapJmsResource);
			//TopicConnectionFactory
			jms_conn_factory_mbean =
			lookupConnectionFactory(domainRuntimeServiceConnection, asapJmsResource, 
			buildName("TopicConnectionFactory"));
    		}

		// JMS JDBC Store and JDBC data sources
		initJDBCResources();

		// Get JTA mbean
		jta_mbean = (ObjectName)
			domainRuntimeServiceConnection.getAttribute(domainMBean, "JTA");

		// Yields the string true or false. The value is false when the JMS server is missing or
		// unreadable.
		storeEnabled = isJMSServerStoreEnabled(jmsserver_mbean);

		// The same JMS server flag is copied to all three keys. This replaces the true default
		// those getters would report for absent keys.
		setJMSJVTTopicStoreEnabled(storeEnabled);
		setJMSXVTTopicStoreEnabled(storeEnabled);
		setJMSQueueStoreEnabled(storeEnabled);

	} catch (Exception e) {
		printException("initMBeans:Exception", e, false);
		throw e;
	}
    }

    /**
     * Returns null both when the queue does not exist and when the lookup throws. The exception is
     * dropped without printing.
     */
    private ObjectName initJMSQueue(String queueName, ObjectName jmsResource) {
	ObjectName jmsQueue = null;

	try {
        	jmsQueue = lookupQueue(domainRuntimeServiceConnection,
                                 jmsResource,
                                 queueName);
	} catch (Exception e) {
	}

	return jmsQueue;
    }

    /**
     * Like initJMSQueue, but for a topic under the same resource. Failures return null silently.
     */
    private ObjectName initJMSTopic(String topicName, ObjectName jmsResource) {
	ObjectName jmsTopic = null;

	try {
        	jmsTopic = lookupTopic(domainRuntimeServiceConnection,
                                       jmsResource,
                                       topicName);
	} catch (Exception e) {
	}

	return jmsTopic;
    }

    /**
     * Looks a data source up under the runtime domain configuration. Errors give null silently,
     * and loadDataSourceInfo then falls back to its defaults.
     */
    private ObjectName initJDBCResource(String resourceName) {
	ObjectName jdbcResource = null;

	try {
        	jdbcResource = lookupJDBCSystemResource(domainRuntimeServiceConnection,
                                                      domainMBean,
                                                      resourceName);
	} catch (Exception e) {
	}

	return jdbcResource;
    }

    /**
     * Reads the JMS JDBC store and the five data sources. It then stores a Properties for each
     * data source in configProperties under the unprefixed name, such as SRPDataSource rather than
     * E1.SRPDataSource. getDataSourceUser and the other accessors read those entries, so
     * initialize() must run before them. Unlike the data sources, a failed store lookup throws out
     * of here.
     */
    private void initJDBCResources() throws Exception {

	jms_store_mbean = lookupJDBCStore(domainRuntimeServiceConnection,
						domainMBean,
						buildName("JMSJDBCStore"));

	srp_ds_mbean = initJDBCResource(
		buildName("SRPDataSource"));

	adm_ds_mbean = initJDBCResource(
		buildName("ADMDataSource"));

	sarm_ds_mbean = initJDBCResource(
		buildName("SARMDataSource"));

	ctrl_ds_mbean = initJDBCResource(
		buildName("CTRLDataSource"));

	nep_ds_mbean = initJDBCResource(
		buildName("NEPDataSource"));

	// Load the datasource information into the hashtable.
        setDataSource("SRPDataSource", loadDataSourceInfo(srp_ds_mbean));
        setDataSource("ADMDataSource", loadDataSourceInfo(adm_ds_mbean));
        setDataSource("SARMDataSource", loadDataSourceInfo(sarm_ds_mbean));
        setDataSource("CTRLDataSource", loadDataSourceInfo(ctrl_ds_mbean));
        setDataSource("NEPDataSource", loadDataSourceInfo(nep_ds_mbean));
    }

    /**
     * Gets the user name, server name, etc for the
     * datasource whose mbean is passed as input
     */

    protected Properties loadDataSourceInfo(ObjectName ds_mbean) {
        // Walks from the data source to its JDBCResource, JDBCDriverParams, Properties and user
        // property, reading the driver Url and the user's Value. A null bean at any step ends the
        // walk quietly; a thrown error is printed with its stack trace. Either way the result has
        // server and user set: the found values when both were found, otherwise fixed defaults for
        // both.
        Properties prop = null;
        String url = null;
        String username = null;
 
	try {

            // Created before any remote call, so the finally block always has an object to fill.
            prop = new Properties();
            if (ds_mbean != null) {

            	ObjectName jdbcResource=
     		           (ObjectName)domainRuntimeServiceConnection.getAttribute(ds_mbean,"JDBCResource");

		if (jdbcResource != null) {

		           ObjectName jdbcDriverParams = 
			     (ObjectName)domainRuntimeServiceConnection.getAttribute(jdbcResource,"JDBCDriverParams");
		        if (jdbcDriverParams != null) {
        		   // The complete driver URL is kept as the server value.
        		   url           = (String)domainRuntimeServiceConnection.getAttribute(jdbcDriverParams, "Url");
         
			ObjectName driverProperties = 
				(ObjectName)domainRuntimeServiceConnection.getAttribute(jdbcDriverParams, "Properties");

			if (driverProperties != null) {

			// lookupProperty on the driver Properties bean finds the property named user. Its
			// Value attribute is the database user name, the same property configureJDBC writes.
			ObjectName userProperty = lookupObject(domainRuntimeServiceConnection,
							driverProperties,
							"lookupProperty",
							"user");
			if (userProperty != null)
				username = (String)domainRuntimeServiceConnection.getAttribute(userProperty, "Value");
			}
		    }
		}
            }
        } catch (Exception e) {
		printException("loadDataSourceInfo:Exception", e, true);
        } finally {
            try {  			//If nothing was found, fall back to default values
			// Both values must be present. A URL without a user, or a user without a URL, falls
			// back to the defaults for both keys, so found and default values are never mixed.
			if ((url!=null)&&(username!=null)) {			//Set the ServerName
                prop.setProperty("server", url);                                
                prop.setProperty("user", username);
            } else {
                prop.setProperty("server", "dbhost.example");
                prop.setProperty("user", "dbuser01");
                        }
            } catch (Exception e) {
            }
        }
        return prop;

    }

    /**
     * method to get JMSServer JDBC Store status.
     */
    protected String isJMSServerStoreEnabled(ObjectName jmsServer) {

	// A string rather than a boolean, because the result goes straight into configProperties and
	// is later compared with equals("true").
	String storeEnabled = "false";

	try {
        	if (jmsServer != null) {
            		// Get StoreEnabled
             		boolean enabled = ((Boolean) domainRuntimeServiceConnection.getAttribute(jmsServer,
                                              "StoreEnabled")).
                        booleanValue();
            	if (enabled)
				storeEnabled = "true";
        	}
	} catch (Exception e) {
		printException("isJMSServerStoreEnabled:Exception", e, true);
	}

	return storeEnabled;
    }

    /**
     * Returns the live table rather than a copy, so changes made through it are seen by every
     * getter in this class.
     */
    public Hashtable<String, Object> getConfigProperties() {
        return (this.configProperties);
    }

    /**
     * Replaces the whole table. The data source Properties stored by initialize() are lost unless
     * the new table contains them.
     */
    public void setConfigProperties(Hashtable<String, Object> hashTable) {
        this.configProperties = hashTable;
    }

    /**
     * Null until setSystemID has run. buildName and buildJNDIName concatenate this value, so a
     * missing id yields names that begin with null.
     */
    public String getSystemID() {
        return ((String) configProperties.get("jsrp_systemid"));
    }

    public void setSystemID(String systemID) {
        configProperties.put("jsrp_systemid", systemID);
    }

    /**
     * Returns null for a name with no stored Properties, and the per-key accessors below then
     * throw NullPointerException. Only names stored by setDataSource, such as the five that
     * initJDBCResources stores, are valid here.
     */
    public Properties getDataSource(String dataSource) {
        return ((Properties) configProperties.get(dataSource));
    }

    public void setDataSource(String dataSource, Properties dataSourceInfo) {
        configProperties.put(dataSource, dataSourceInfo);
    }

    /**
     * The user value is filled by loadDataSourceInfo and can be replaced from the menu before
     * install.
     */
    public String getDataSourceUser(String dataSource) {
        return(getDataSource(dataSource).getProperty("user"));
    }

    public void setDataSourceUser(String dataSource, String user) {
        getDataSource(dataSource).setProperty("user", user);
    }

    /**
     * The password is never read from the server, so it stays null unless setDataSourcePasswd was
     * called. configureJDBC copies it with new String and needs it non-null.
     */
    public String getDataSourcePasswd(String dataSource) {
        return(getDataSource(dataSource).getProperty("password"));
    }

    public void setDataSourcePasswd(String dataSource, String password) {
        getDataSource(dataSource).setProperty("password", password);
    }

    /**
     * The server value holds either the driver URL found on the server or, during install, what
     * the user entered. configureJDBCs appends it after the thin-driver prefix.
     */
    public String getDataSourceDBServer(String dataSource) {
        return(getDataSource(dataSource).getProperty("server"));
    }

    public void setDataSourceDBServer(String dataSource, String server) {
        getDataSource(dataSource).setProperty("server", server);
    }

    /**
     * db_hostname and db_port are only ever set through these accessors; nothing in this class
     * fills them from the server.
     */
    public String getDataSourceHostName(String dataSource) {
        return(getDataSource(dataSource).getProperty("db_hostname"));
    }

    public void setDataSourceHostName(String dataSource, String hostName) {
        getDataSource(dataSource).setProperty("db_hostname", hostName);
    }

    public String getDataSourcePort(String dataSource) {
        return(getDataSource(dataSource).getProperty("db_port"));
    }

    public void setDataSourcePort(String dataSource, String port){
        getDataSource(dataSource).setProperty("db_port", port);
    }

    /**
     * installWLS backs the JMS server with the JMS JDBC store when any of the three store-enabled
     * flags reads true. After initialize(), this flag mirrors the JMS server's StoreEnabled
     * attribute.
     */
    public String getJMSQueueStoreEnabled() {
	String storeEnabled = (String) configProperties.get("queue_storeenabled");
	// By default most be set to true;
	if (storeEnabled == null)
		storeEnabled = "true";

        return storeEnabled;
    }

    public void setJMSQueueStoreEnabled(String storeEnabled) {
        configProperties.put("queue_storeenabled", storeEnabled);
    }

    /**
     * Follows the same absent-means-true rule as the queue flag, under the key
     * xvttopic_storeenabled.
     */
    public String getJMSXVTTopicStoreEnabled() {
	String storeEnabled = (String) configProperties.get("xvttopic_storeenabled");
	// By default most be set to true;
	if (storeEnabled == null)
		storeEnabled = "true";

        return storeEnabled;
    }

    public void setJMSXVTTopicStoreEnabled(String storeEnabled) {
        configProperties.put("xvttopic_storeenabled", storeEnabled);
    }

    /**
     * Follows the same absent-means-true rule, under the key jvttopic_storeenabled.
     */
    public String getJMSJVTTopicStoreEnabled() {
	String storeEnabled = (String) configProperties.get("jvttopic_storeenabled");
	// By default most be set to true;
	if (storeEnabled == null)
		storeEnabled = "true";

        return storeEnabled;
    }

    public void setJMSJVTTopicStoreEnabled(String storeEnabled) {
        configProperties.put("jvttopic_storeenabled", storeEnabled);
    }

    /**
     * domain_name is set only by main, from the active domain name read at connect time.
     */
    public String getDomainName() {
        return ((String) configProperties.get("domain_name"));
    }

    /**
     * The body only stores the value. A null name makes Hashtable.put throw NullPointerException,
     * which propagates to the caller.
     */
    public void setDomainName(String selectedDomainName) throws Exception {

        configProperties.put("domain_name", selectedDomainName);
    }

    /**
     * server_name decides the target of every configure call and which server runtime initialize()
     * reads.
     */
    public String getServerName() {
        return ((String) configProperties.get("server_name"));
    }

    /**
     * Unlike setSystemID, a failed put (a null name) is printed and swallowed, and the previous
     * server name stays in place.
     */
    public void setServerName(String selectedServerName) {
        try {
            configProperties.put("server_name", selectedServerName);
        } catch (Exception e) {
            printException("setServerName:Exception", e, true);
        }
    }

    /**
     * Clears racDB first, so a null or blank string turns RAC mode off while the previous string
     * stays stored. A non-blank string is trimmed and kept: " hA:1600:sA,hB:1600:sA " becomes
     * hA:1600:sA,hB:1600:sA with racDB true.
     */
    public void setRacDBConnectString(String str) {
		this.racDB = false;
		if (str == null || str.trim().equalsIgnoreCase(""))
			return;

		racDBConnectString = str.trim();
		this.racDB = true;
    }

    public String getRacDBConnectString() {
		return this.racDBConnectString;
    }

    /**
     * Finds a target under the edit root with lookupTarget. It is used here for both server names
     * and the JMS server name, and needs an open edit session because domainConfigurationRoot
     * comes from startEdit.
     */
    public ObjectName getTargetMBean(String target)
        throws Exception {
        ObjectName targetMbean =
            lookupObject(
                editServiceConnection, domainConfigurationRoot, "lookupTarget",
                target);

        return targetMbean;
    }

    /**
     * Reads the ConfigurationManager, calls startEdit and immediately saves; the returned edit
     * root becomes domainConfigurationRoot. An MBeanException is unwrapped and reported by cause:
     * a lock timeout, a failed start, or a validation failure on save, which then stops the edit.
     * Any other exception cancels the edit. Both failure paths return false, and installWLS,
     * uninstallWLS and addAppTarget stop at that point.
     */
    public Boolean startEditSession() {
        Boolean status = true;
        // waitTime is also quoted in the timeout message, which reports it in milliseconds.
        int waitTime = 300000;
        int timeoutTime = -1;

        try {
            configurationManager =
                (ObjectName) editServiceConnection.getAttribute(EDIT_SERVICE,
                                 "ConfigurationManager");

            domainConfigurationRoot =
                    lookupObject(editServiceConnection, configurationManager,
                                 "startEdit",
                                 new Object[]{new Integer(waitTime),
                                 new Integer(timeoutTime), new Boolean(true)},
                                 new String[]{"java.lang.Integer",
                                 "java.lang.Integer", "java.lang.Boolean"});

            // save the session
            invokeAction(editServiceConnection, configurationManager, "save", null, null);
            status = true;

        } catch (MBeanException e) {
            Exception targetException = e.getTargetException();
            if (targetException instanceof EditTimedOutException) {
                printException("Could not get the lock to start edit within " +
                               waitTime + "milliseconds.", targetException,
                               true);
            } else if (targetException instanceof NotEditorException) { // startEdit() failed
                printException("No edit session was started.", targetException,
                               true);
            } else if (targetException instanceof ValidationException) {
                // Oops, something went wrong during save()
                try {
                    // close the edit session
                    invokeAction(editServiceConnection, configurationManager, "stopEdit", null, null);
                } catch (MBeanException e1) {
                    // A NotEditorException or a null cause while stopping means there is no edit
                    // to stop, so it is ignored. Other causes are printed.
                    Exception targetException1 = e1.getTargetException();
                    if (targetException1 instanceof NotEditorException ||
                        targetException1 == null)
                    ;
                    else
                        printException(null, targetException1,
                                       true);
                } catch (Exception e1) {
                    printException(null, e1, true);
                }
            } else {
                if (targetException != null)
                    printException(null, targetException,
                                   true);
            }
            status = false;
        } catch (Exception e) {
            // For failures that are not MBeanExceptions, the edit is cancelled so the lock is not
            // left held. A failure to cancel is only printed.
            try {
                invokeAction(editServiceConnection, configurationManager, "cancelEdit", null, null);
            } catch (Exception e1) {
                printException(null, e1, true);
            }
            status = false;
        }
        return status;
    }

    /**
     * Ends the current edit session. A NotEditorException or a null cause still returns true,
     * because no open session is the outcome this method is after. Only exceptions that are not
     * MBeanExceptions return false. installWLS, uninstallWLS and addAppTarget call it from finally
     * blocks, so it runs on every exit path.
     */
    public Boolean stopEditSession() {
        Boolean status = true;
        try {
            invokeAction(editServiceConnection, configurationManager, "stopEdit", null, null);
        } catch (MBeanException e) {
            Exception targetException = e.getTargetException();
            if ((targetException instanceof NotEditorException) ||
                (targetException == null))
            ;
            else
                printException(null, targetException, true);
            status = true;
        } catch (Exception e) {

            printException(null, e, true);
            status = false;
        }
        return status;
    }

    /**
     * Saves the pending edits, activates them with a 120000 timeout, and checks the State of the
     * returned activation task. On any failure, whether an exception or a State other than 4, the
     * finally block invokes undoUnactivatedChanges and then cancelEdit. It returns true only for
     * State 4.
     */
    public Boolean saveAndActivate() {
        Boolean status = false;
        long actOpTimeout = 120000;
        try {
            // save the working area
            invokeAction(editServiceConnection, configurationManager, "save", null, null);

            // activate changes in the entire configuration hierarchy.
            Object[] activateParams = new Object[] { new Long(actOpTimeout) };

            String[] activateSignature = new String[] { "java.lang.Long" };

            // activate returns the ObjectName of the activation task. Its State is read once,
            // right after the call returns.
            ObjectName task = lookupObject(editServiceConnection,
                                 configurationManager, "activate",
                                 activateParams, activateSignature);

            // See if the task was successful (state 4)
            Integer state = (Integer) editServiceConnection.getAttribute(task,"State");

            if (state.intValue() == 4)
                status = true;
        } catch (MBeanException e) {
            Exception targetException = e.getTargetException();
            if (targetException instanceof NotEditorException)
                printException("No edit session was started.", targetException,
                               true);
            else if (targetException instanceof ValidationException)
                printException("Errors occured while saving changes.",
                               targetException, true);
            else if (targetException != null)
                printException(null, targetException, true);
            status = false;
        } catch (Exception e) {
            printException(null, e, true);
            status = false;
        } finally {
            // status is still false here after either an exception or a non-success State, and
            // both cases trigger the rollback. The rollback's own failures are printed, not
            // thrown.
            if (!status) {
                try {
                    invokeAction(editServiceConnection,
		    				configurationManager,
                                        "undoUnactivatedChanges",
                                        null,
                                        null);

                    invokeAction(editServiceConnection, configurationManager, "cancelEdit", null, null);
                } catch (Exception e) {
                    printException(null, e, true);
                }
            }
        }
        return status;
    }

    /**
     * Invokes an MBean operation that returns an ObjectName, using the arguments and signature the
     * caller gives. startEdit and activate are called through it.
     */
    private ObjectName lookupObject(MBeanServerConnection connection,
                                    ObjectName ctxRoot, String action,
                                    Object[] objects,
                                    String[] objectSignature) throws Exception {
        ObjectName mbean = null;
        mbean =
                (ObjectName) connection.invoke(ctxRoot, action, objects, objectSignature);
        return mbean;
    }

    /**
     * The single-String form used by every lookup-by-name operation. It invokes action(object) and
     * casts the result, which the callers treat as not found when it is null.
     */
    private ObjectName lookupObject(MBeanServerConnection connection,
                                    ObjectName ctxRoot, String action,
                                    String object) throws Exception {
        ObjectName mbean = null;
        mbean =
                (ObjectName) connection.invoke(ctxRoot, action,
                                               new Object[] {object},
                                               new String[] {
                                               "java.lang.String"
                });
        return mbean;
    }

    /**
     * Makes exactly the same call as the array form of lookupObject. It is used for the createX
     * operations, which return the new child's ObjectName.
     */
    private ObjectName createObject(MBeanServerConnection connection,
                                    ObjectName ctxRoot, String action,
                                    Object[] objects,
                                    String[] objectSignature) throws Exception {
        ObjectName mbean = null;
        mbean =
                (ObjectName) connection.invoke(ctxRoot, action, objects, objectSignature);
        return mbean;
    }

    /**
     * For operations whose result is ignored, such as save, cancelEdit, stopEdit, addTarget and
     * the destroyX operations. Exceptions propagate unchanged.
     */
    private void invokeAction(MBeanServerConnection connection,
                              ObjectName ctxRoot, String action,
                              Object[] objects,
                              String[] objectSignature) throws Exception {

          connection.invoke(ctxRoot, action, objects, objectSignature);
    }

    /**
     * Each lookup wrapper below calls the single-String lookupObject with a fixed operation name.
     * They work on either connection, and the tree ctxRoot belongs to decides whether the result
     * is an edit-tree or a runtime-side name.
     */
    private ObjectName lookupJMSSystemResource(MBeanServerConnection connection,
                                               ObjectName ctxRoot,
                                               String moduleName) throws Exception {
        ObjectName jmsModule = null;
        jmsModule =
                lookupObject(connection, ctxRoot, "lookupJMSSystemResource", moduleName);
        return jmsModule;
    }

    private ObjectName lookupJMSServer(MBeanServerConnection connection,
                                       ObjectName ctxRoot,
                                       String jmsServerName) throws Exception {
        ObjectName jmsServer = null;
        jmsServer =
                lookupObject(connection, ctxRoot, "lookupJMSServer", jmsServerName);
        return jmsServer;
    }

    /**
     * Here the context is a JMS module's JMSResource bean rather than the domain root. Queues,
     * topics, connection factories and templates live under it.
     */
    private ObjectName lookupConnectionFactory(MBeanServerConnection connection,
                                               ObjectName jmsResource,
                                               String connectionFactoryName) throws
            Exception {
        ObjectName jmsConnectionFactory = null;
        jmsConnectionFactory =
                lookupObject(connection, jmsResource, "lookupConnectionFactory",
                             connectionFactoryName);
        return jmsConnectionFactory;
    }

    private ObjectName lookupJDBCSystemResource(MBeanServerConnection connection,
                                                ObjectName ctxRoot,
                                                String resourceName) throws
            Exception {
        ObjectName jdbcResource = null;
        jdbcResource =
                lookupObject(connection, ctxRoot, "lookupJDBCSystemResource", resourceName);
        return jdbcResource;
    }

    private ObjectName lookupQueue(MBeanServerConnection connection,
                                   ObjectName jmsResource,
                                   String queueName) throws Exception {
        ObjectName jmsQueue = null;
        jmsQueue = lookupObject(connection, jmsResource, "lookupQueue", queueName);
        return jmsQueue;
    }

    private ObjectName lookupTopic(MBeanServerConnection connection,
                                   ObjectName jmsResource,
                                   String topicName) throws Exception {
        ObjectName jmsTopic = null;
        jmsTopic = lookupObject(connection, jmsResource, "lookupTopic", topicName);
        return jmsTopic;
    }

    private ObjectName lookupJDBCStore(MBeanServerConnection connection,
                                       ObjectName ctxRoot,
                                       String storeName) throws Exception {
        ObjectName storeMBean = null;
        storeMBean = lookupObject(connection, ctxRoot, "lookupJDBCStore", storeName);
        return storeMBean;
    }

    /**
     * Subdeployments are looked up under the JMS module itself, not under its JMSResource.
     */
    private ObjectName lookupSubDeployment(MBeanServerConnection connection,
                                           ObjectName ctxRoot,
                                           String subDeploymentName) throws
            Exception {
        ObjectName subDeployment = null;
        subDeployment =
                lookupObject(connection, ctxRoot, "lookupSubDeployment", subDeploymentName);
        return subDeployment;
    }

    /**
     * Finds or creates the JMS server in the edit tree, sets its PersistentStore, and adds the
     * target server. The store is the named JDBC store when found, untouched apart from a message
     * when the name is given but not found, and null when no name is given. An existing server is
     * reused. Errors are printed with a stack trace and rethrown.
     */
    public ObjectName configureJMSServer(String jmsServerName,
                                         String targetServerName,
                                         String persistentStoreName) throws
            Exception {
        ObjectName jmsServer = null;
        try {
            // look for the JMS Server
            jmsServer = lookupJMSServer(editServiceConnection,
                                        domainConfigurationRoot,
                                        jmsServerName);

            // if not found
            if (jmsServer == null) { // create the JMSServer
                jmsServer = createObject(
                    editServiceConnection, domainConfigurationRoot,
                    "createJMSServer", new Object[] {jmsServerName},
                    new String[] {"java.lang.String"});
            }
            // A name that does not resolve leaves the existing PersistentStore untouched, while a
            // null name actively clears it.
            if (persistentStoreName != null) {
                // look for the persistent store
                ObjectName persistentStore =
                        lookupJDBCStore(editServiceConnection,
                                        domainConfigurationRoot,
                                        persistentStoreName);

                // if store found
                if (persistentStore != null) {
                    // associate the store to this JMS Server
                    Attribute persistentStoreAttribute =
                            new Attribute("PersistentStore", persistentStore);
                    editServiceConnection.setAttribute(jmsServer,
                                       persistentStoreAttribute);
                } else
                    display("Persistent Store (" + persistentStoreName +
                                              ") not found");
            } else {
                    Attribute persistentStoreAttribute =
                            new Attribute("PersistentStore", null);
                    editServiceConnection.setAttribute(jmsServer,
                                       persistentStoreAttribute);
	    }

            // get ObjectName of the target server
            ObjectName targetMbean = getTargetMBean(targetServerName);

            // add the target to this JMS Server
            invokeAction(editServiceConnection, jmsServer, "addTarget", new Object[] {targetMbean},
                                new String[] {"javax.management.ObjectName"});
        } catch (Exception e) {
            printException("configureJMSServer:Exception", e, true);
            throw e;
        }
        return jmsServer;
    }

    /**
     * Destroys the JMS server if it exists; a missing server is not an error. Failures are printed
     * and rethrown.
     */
    public void removeJMSServer(String jmsServerName) throws Exception {
        ObjectName jmsServer = null;
        try {
            // look for the JMS Server
            jmsServer = lookupJMSServer(editServiceConnection,
                                        domainConfigurationRoot,
                                        jmsServerName);

            // if it exists, delete it
            if (jmsServer != null)
                invokeAction(editServiceConnection, domainConfigurationRoot,
                                     "destroyJMSServer", new Object[] {jmsServer},
                                     new String[] {"javax.management.ObjectName"});
        } catch (Exception e) {
            printException("removeJMSServer:Exception", e, true);
            throw e;
        }
    }

    /**
     * Finds or creates the multi data source, sets its JDBCResource name, and sets AlgorithmType,
     * a one-element JNDINames array and the comma-separated DataSourceList. It then targets the
     * server. configureMultiDataSources configures the member data sources named in the list
     * before calling this. Errors propagate without being printed here.
     */
    public ObjectName configureJdbcMultiDataSource(String dataSourceName,
                                              String dataSourceJndi,
                                              String targetServerName,
					      String dsAlgorithm,
					      String dataSourceList) throws Exception {

        ObjectName jdbcSystemResource = null;

        // look for the JDBC data source system resource
        jdbcSystemResource = lookupJDBCSystemResource(editServiceConnection,
                domainConfigurationRoot, dataSourceName);

        // if not found
        if (jdbcSystemResource == null) // create the JDBC data source system resource
        {
            jdbcSystemResource = createObject(editServiceConnection,
                                              domainConfigurationRoot,
                                              "createJDBCSystemResource",
                                              new Object[] {dataSourceName},
                                              new String[] {"java.lang.String"});
        }
        // Get the JDBC Resource for this data source
        ObjectName jdbcResource = (ObjectName)
                                  editServiceConnection.getAttribute(jdbcSystemResource,
                                                     "JDBCResource");

        if (jdbcResource != null) {
            // Set the name of the JDBC data source
            Attribute nameAttribute = new Attribute("Name", new String(dataSourceName));

            editServiceConnection.setAttribute(jdbcResource,
                               nameAttribute);

            // Get the JDBCDataSourceParams object for this JDBC data source
            ObjectName JDBCDataSourceParams = (ObjectName)
                                              editServiceConnection.getAttribute(jdbcResource,
                                                                 "JDBCDataSourceParams");

            // Specify the current DataSource List
            if (JDBCDataSourceParams != null) {
		Attribute algorithmType = new Attribute("AlgorithmType", new String(dsAlgorithm));
                editServiceConnection.setAttribute(JDBCDataSourceParams,
                                   algorithmType);
             	// JNDINames is an array attribute, so the single name is wrapped in a one-element
             	// array.
             	String[] jndiNames = { dataSourceJndi };
                Attribute jndiNamesAttribute = new Attribute("JNDINames", jndiNames);
                editServiceConnection.setAttribute(JDBCDataSourceParams,
                                   jndiNamesAttribute);
                // The list goes in as one string, such as E1.ADMDataSource-1,E1.ADMDataSource-2,
                // rather than as an array.
                Attribute dsList = new Attribute("DataSourceList", dataSourceList);
                editServiceConnection.setAttribute(JDBCDataSourceParams,
                                   dsList);
	    }
        }

        // get ObjectName of the target server
        ObjectName targetMbean = getTargetMBean(targetServerName);

        // add the target to this data source
        invokeAction(editServiceConnection, jdbcSystemResource, "addTarget", new Object[] {targetMbean},
                            new String[] {"javax.management.ObjectName"});

	display("configureJdbcMultiDataSource(" + dataSourceName + "): " +
		"AlgorithmType = " + dsAlgorithm + ", " +
		"DataSourceList = " + dataSourceList);

        return jdbcSystemResource;
    }


    /**
     * Finds or creates a single data source, writes pool, driver and data source parameters onto
     * its JDBCResource, and then targets the server. Every value is set on every call, so an
     * existing data source is brought to these settings. dbUrl, dbPwd and dbUser are copied with
     * new String, so a null for any of them throws NullPointerException.
     */
    public ObjectName configureJDBC(String dataSourceName, String dataSourceJndi,
                                    String targetServerName, String dbUrl,
                                    String dbUser, String dbPwd,
				    int initialCapacity,
				    int maxCapacity,
				    int capacityIncrement)
        throws Exception {

        ObjectName jdbcSystemResource = null;

        // look for the JDBC data source system resource
        jdbcSystemResource = lookupJDBCSystemResource(editServiceConnection,
                domainConfigurationRoot, dataSourceName);

        // if not found
        if (jdbcSystemResource == null) // create the JDBC data source system resource
        {
            jdbcSystemResource = createObject(editServiceConnection,
                    domainConfigurationRoot, "createJDBCSystemResource",
                    new Object[] {dataSourceName}, new String[] {"java.lang.String"
                    });
        }

        // Get the JDBC Resource for this data source
        ObjectName jdbcResource = (ObjectName) editServiceConnection.getAttribute(jdbcSystemResource,
                "JDBCResource");

        if (jdbcResource != null) {

            // Set the name of the JDBC data source
            Attribute nameAttribute = new Attribute("Name", new String(dataSourceName));

            editServiceConnection.setAttribute(jdbcResource,
                               nameAttribute);

            // Get the JDBCConnectionPoolParams object for this JDBC data source
            ObjectName poolParms = (ObjectName) editServiceConnection.getAttribute(jdbcResource,
                    "JDBCConnectionPoolParams");
            // A missing JDBCConnectionPoolParams bean silently skips all pool settings. The driver
            // and data source parameter blocks below follow the same rule.
            if (poolParms != null) {

                // Specify the initial capacity
                Attribute initialCapacityAttribute = new Attribute("InitialCapacity", initialCapacity);

                editServiceConnection.setAttribute(poolParms,
                                   initialCapacityAttribute);

                // Specify the max capacity
                Attribute maxCapacityAttribute = new Attribute("MaxCapacity", maxCapacity);

                editServiceConnection.setAttribute(poolParms,
                                   maxCapacityAttribute);

                // Specify the capacity increment
                Attribute CapacityIncAttribute = new Attribute("CapacityIncrement", capacityIncrement);

                editServiceConnection.setAttribute(poolParms,
                                   CapacityIncAttribute);

                // Specify the shrink frequency
                Attribute shrinkFrequencyAttribute = new Attribute("ShrinkFrequencySeconds", 0);

                editServiceConnection.setAttribute(poolParms,
                                   shrinkFrequencyAttribute);


                // Connections are tested each time one is reserved, using the TestTableName value
                // as the test.
                Attribute testFrequencyAttribute =
                        new Attribute("TestFrequencySeconds", 0);

                editServiceConnection.setAttribute(poolParms,
                                   testFrequencyAttribute);

                Attribute testConnAttribute =
                        new Attribute("TestConnectionsOnReserve", true);

                editServiceConnection.setAttribute(poolParms,
                                   testConnAttribute);

                Attribute testTableAttribute = new Attribute("TestTableName", "SQL SELECT 1 FROM DUAL");

                editServiceConnection.setAttribute(poolParms,
                                   testTableAttribute);

                Attribute statementCacheAttribute = new Attribute("StatementCacheSize", 10);

                editServiceConnection.setAttribute(poolParms,
                                   statementCacheAttribute);
                Attribute removeConnAttribute = new Attribute("RemoveInfectedConnections", false);

                editServiceConnection.setAttribute(poolParms,
                                   removeConnAttribute);
            }

            // Get the jdbcDriverParams object for this JDBC data source
            ObjectName JDBCDriverParams = (ObjectName) editServiceConnection.getAttribute(jdbcResource,
                    "JDBCDriverParams");
            // The password goes in as the driver's Password attribute, while the user goes in as a
            // driver property named user. loadDataSourceInfo reads the user back from that same
            // property.
            if (JDBCDriverParams != null) {

                // the URL for the JDBC driver
                Attribute urlAttribute = new Attribute("Url", new String(dbUrl));

                editServiceConnection.setAttribute(JDBCDriverParams,
                                   urlAttribute);

                // DriverName
                Attribute driverNameAttribute =
                        new Attribute("DriverName", "oracle.jdbc.driver.OracleDriver");

                editServiceConnection.setAttribute(JDBCDriverParams,
                                   driverNameAttribute);

                Attribute passwordAttribute = new Attribute("Password", new String(dbPwd));

                // Password
                editServiceConnection.setAttribute(JDBCDriverParams,
                                   passwordAttribute);

                // Get the Properties object for this JDBC data source
                ObjectName driverProperties = (ObjectName) editServiceConnection.getAttribute(JDBCDriverParams,
                        "Properties");

                // Get the property named user
                ObjectName userProperty = lookupObject(editServiceConnection,
                        driverProperties, "lookupProperty", "user");

                // The user property is created on the first install and reused afterwards. In both
                // cases it is given the name user and the new value.
                if (userProperty == null) {
                    userProperty = createObject(editServiceConnection,
                                                driverProperties,
                                                "createProperty",
                                                new Object[] {"user"},
                                                new String[] {"java.lang.String"});
                }

                // User name property name
                Attribute userAttribute = new Attribute("Name", new String("user"));

                editServiceConnection.setAttribute(userProperty,
                                   userAttribute);

                // User Name Property value
                Attribute userValueAttribute =
                        new Attribute("Value", new String(dbUser));

                editServiceConnection.setAttribute(userProperty,
                                   userValueAttribute);
            }

            // Get the JDBCDataSourceParams object for this JDBC data source
            ObjectName JDBCDataSourceParams = (ObjectName) editServiceConnection.getAttribute(jdbcResource,
                    "JDBCDataSourceParams");
            // Row prefetch, its size and the global transactions protocol are fixed values; only
            // the JNDI name comes from the caller.
            if (JDBCDataSourceParams != null) {

                // Row Prefetch optimization enabled
                Attribute rowPrefetchAttribute =
                        new Attribute("RowPrefetch", true);

                editServiceConnection.setAttribute(JDBCDataSourceParams,
                                   rowPrefetchAttribute);
            // Row prefetch fetchsize
            	Attribute rowPrefetchSizeAttribute =
                        	new Attribute("RowPrefetchSize", 200);

                editServiceConnection.setAttribute(JDBCDataSourceParams,
                                   rowPrefetchSizeAttribute);

                // Global transactions protocol
                Attribute globalTransAttribute =
                        new Attribute("GlobalTransactionsProtocol", "None");

                editServiceConnection.setAttribute(JDBCDataSourceParams,
                                   globalTransAttribute);


                String[] jndiNames = { dataSourceJndi };
                Attribute jndiNamesAttribute = new Attribute("JNDINames", jndiNames);

                editServiceConnection.setAttribute(JDBCDataSourceParams,
                                   jndiNamesAttribute);
            }
        }

        // get ObjectName of the target server
        ObjectName targetMbean = getTargetMBean(targetServerName);

        // add the target to this data source
        invokeAction(editServiceConnection, jdbcSystemResource, "addTarget", new Object[] {targetMbean},
                            new String[] {"javax.management.ObjectName"});

        return jdbcSystemResource;
    }

    /**
     * Destroys the JDBC system resource of the given name, whether a single or a multi data
     * source. uninstallWLS uses it for every data source. Absent resources are skipped.
     */
    public void removeJDBCStore(String dataSourceName) throws Exception {
        ObjectName jdbcSystemResource = null;

        // look for the JDBC data source system resource
        jdbcSystemResource = lookupJDBCSystemResource(editServiceConnection,
                domainConfigurationRoot, dataSourceName);
        // if it exists, delete it
        if (jdbcSystemResource != null)
            invokeAction(editServiceConnection, domainConfigurationRoot,
                                 "destroyJDBCSystemResource", new Object[] {jdbcSystemResource},
                                 new String[] {"javax.management.ObjectName"});
    }


    /**
     * Finds or creates a JDBC store. Its target and PrefixName are set only when the store is
     * newly created, so an existing store keeps its old target and prefix. The DataSource
     * attribute is set on every call: to the named data source, or to null when the name is null
     * or not found.
     */
    public ObjectName configurePersistentStore(String storeName,
                                               String prefixName,
                                               String targetServerName,
                                               String dataSourceName) throws
            Exception {

        ObjectName persistentStore = lookupJDBCStore(editServiceConnection,
                domainConfigurationRoot, storeName);

        if (persistentStore == null) { // create the JDBC store
            persistentStore = createObject(editServiceConnection,
                                           domainConfigurationRoot,
                                           "createJDBCStore",
                                           new Object[] {storeName},
                                           new String[] {"java.lang.String"});

            if (persistentStore != null) {
                // get ObjectName of the target server
                ObjectName targetMbean = getTargetMBean(targetServerName);

                // add the target to this store
                invokeAction(editServiceConnection, persistentStore, "addTarget", new Object[] {targetMbean},
                                    new String[] {"javax.management.ObjectName"});

                if (prefixName != null) {
                    Attribute prefixNameAttribute =
                            new Attribute("PrefixName", new String(prefixName));

                    editServiceConnection.setAttribute(persistentStore,
                                       prefixNameAttribute);
                }
            }
        }

        ObjectName dataSource = null;

        if (dataSourceName != null)
            dataSource = lookupJDBCSystemResource(editServiceConnection,
                                                  domainConfigurationRoot,
                                                  dataSourceName);
        Attribute dataSourcelAttribute = new Attribute("DataSource", dataSource);

        editServiceConnection.setAttribute(persistentStore,
                           dataSourcelAttribute);

        return persistentStore;
    }

    /**
     * Destroys the named JDBC store if it exists; otherwise it does nothing.
     */
    public void removePersistentStore(String storeName) throws Exception {
        ObjectName persistentStore = lookupJDBCStore(editServiceConnection,
                domainConfigurationRoot, storeName);

        if (persistentStore != null)
            invokeAction(editServiceConnection, domainConfigurationRoot,
                                 "destroyJDBCStore", new Object[] {persistentStore},
                                 new String[] {"javax.management.ObjectName"});
    }


    /**
     * Finds or creates the JMS module and adds the server as its target. configureJMSResources
     * fills in the module's contents later, in a separate edit session.
     */
    public void configureJMSModule(String moduleName, String targetServerName)
        throws Exception {
        ObjectName jmsModule = null;

        // look for the JMS module
        jmsModule = lookupJMSSystemResource(editServiceConnection,
                                            domainConfigurationRoot,
                                            moduleName);
        // if not found
        if (jmsModule == null) // create the JMS module
        {
            jmsModule =
                    createObject(editServiceConnection, domainConfigurationRoot,
                                 "createJMSSystemResource",
                                 new Object[] {moduleName},
                                 new String[] {"java.lang.String"});
        }

        // get ObjectName of the target server
        ObjectName targetMbean = getTargetMBean(targetServerName);

        // add the target to this JMS module
        invokeAction(editServiceConnection, jmsModule, "addTarget", new Object[] {targetMbean},
                            new String[] {"javax.management.ObjectName"});
    }

    public void removeJMSModule(String moduleName) throws Exception {
        ObjectName jmsModule = null;
        // look for the JMS module
        jmsModule = lookupJMSSystemResource(editServiceConnection,
                                            domainConfigurationRoot,
                                            moduleName);
        // if it exists, delete it
        if (jmsModule != null)
					invokeAction(	editServiceConnection,
										domainConfigurationRoot, "destroyJMSSystemResource",
										new Object[] {jmsModule}, new String[] {"javax.management.ObjectName"});
    }

    // Returns ObjectName of the JMS Module
    public ObjectName getJMSModule(String moduleName) throws Exception {
        // An edit-tree lookup, so it needs an open edit session. uninstallWLS uses the result to
        // decide whether the module's contents need removing.
        ObjectName jmsModule = null;
        // look for the JMS module
        jmsModule = lookupJMSSystemResource(editServiceConnection,
                                            domainConfigurationRoot,
                                            moduleName);
        return jmsModule;
    }


    /**
     * Creates the module's subdeployment if it is missing and targets it at the server. When the
     * module does not exist, it returns null and changes nothing.
     */
    public ObjectName configureConnectionFactorySubDeployment(String subDeploymentName,
            String jmsModuleName, String targetServerName) throws Exception {
        ObjectName subDeployment = null;

        // look for the JMS module
        ObjectName jmsModule =
                lookupJMSSystemResource(editServiceConnection,
                                        domainConfigurationRoot, jmsModuleName);

        // if found
        if (jmsModule != null) {

            subDeployment = lookupSubDeployment(editServiceConnection, jmsModule,
                                                subDeploymentName);

            if (subDeployment == null) {
                // create the sub deployment
                subDeployment =
                        createObject(editServiceConnection, jmsModule,
                                     "createSubDeployment",
                                     new Object[] {subDeploymentName},
                                     new String[] {"java.lang.String"});
            }

            // get ObjectName of the target server
            ObjectName targetMbean = getTargetMBean(targetServerName);

            // add the target to this sub deployment
            invokeAction(editServiceConnection, subDeployment, "addTarget", new Object[] {targetMbean},
                                new String[] {"javax.management.ObjectName"});
        }
        return subDeployment;
    }

    /**
     * jmsModule must be an edit-tree module name. A null module or a missing subdeployment makes
     * this a no-op.
     */
    public void removeConnectionFactorySubDeployment(String subDeploymentName,
            ObjectName jmsModule) throws Exception {
        if (jmsModule != null) {
            ObjectName subDeployment = lookupSubDeployment(editServiceConnection,
                    jmsModule, subDeploymentName);
            // delete subdeployment
            if (subDeployment != null)
				invokeAction(	editServiceConnection, jmsModule, "destroySubDeployment",
									new Object[] {subDeployment}, new String[] {"javax.management.ObjectName"});
        }
    }

    /**
     * Finds or creates the connection factory under the module's JMSResource, then sets its JNDI
     * name and fixed delivery, transaction and client parameters. SubDeploymentName is set only
     * when that subdeployment already exists, which is why configureJMSResources creates the
     * subdeployments first. It returns null without changes when the module is missing.
     */
    public ObjectName configureJMSConnectionFactory(String connectionFactoryName, String connectionFactoryJndi,
                                                String subDeploymentName,
                                                String jmsModuleName) throws
            Exception {
        ObjectName jmsConnectionFactory = null;

        // look for the JMS module
        ObjectName jmsModule =
                lookupJMSSystemResource(editServiceConnection,
                                        domainConfigurationRoot, jmsModuleName);

        if (jmsModule != null) {
            ObjectName jmsResource = (ObjectName)
                                     editServiceConnection.getAttribute(jmsModule,
                                                        "JMSResource");

            jmsConnectionFactory =
                    lookupConnectionFactory(editServiceConnection, jmsResource,
                                            connectionFactoryName);

            if (jmsConnectionFactory == null) {
                // create the connection factory
                jmsConnectionFactory =
                        createObject(editServiceConnection, jmsResource,
                                     "createConnectionFactory",
                                     new Object[] {connectionFactoryName},
                                     new String[] {"java.lang.String"});
            }

            // getSubDeploymentMBean looks the module up again by name; both lookups run against
            // the edit tree.
            ObjectName subDeployment = getSubDeploymentMBean(subDeploymentName, jmsModuleName);

	    if (subDeployment != null) {
	    		// Set sub deployment
            		Attribute subDeploymentAttribute =
                    		new Attribute("SubDeploymentName", new String(subDeploymentName));

            		editServiceConnection.setAttribute(jmsConnectionFactory,
                                       subDeploymentAttribute);
	    }

            // set the JNDI name
            Attribute jndiAttribute =
        			new Attribute("JNDIName", new String(connectionFactoryJndi));

            editServiceConnection.setAttribute(jmsConnectionFactory,
                               jndiAttribute);

            //set default delivery parameters
            ObjectName defaultDeliveryParams = (ObjectName)
                                    editServiceConnection.getAttribute(jmsConnectionFactory,
                                                       "DefaultDeliveryParams");

            // Each nested parameter bean is checked for null on its own, so a missing bean skips
            // only its own settings.
            if (defaultDeliveryParams != null) {

                // Specify default priority
                Attribute defaultPriorityAttribute =
                        new Attribute("DefaultPriority", 4);

                editServiceConnection.setAttribute(defaultDeliveryParams,
                                   defaultPriorityAttribute);

                // Specify Default Time To Live (msec)
                Attribute defaultTimeToLiveAttribute =
                        new Attribute("DefaultTimeToLive", 0);

                editServiceConnection.setAttribute(defaultDeliveryParams,
                                   defaultTimeToLiveAttribute);

                // Specify Default Delivery Mode
                Attribute defaultDefaultDeliveryModeAttribute =
                        new Attribute("DefaultDeliveryMode", "Persistent");

                editServiceConnection.setAttribute(defaultDeliveryParams,
                                   defaultDefaultDeliveryModeAttribute);
            }
            //set Transaction parameters
            ObjectName transactionParams = (ObjectName)
                                             editServiceConnection.getAttribute(jmsConnectionFactory,
                                                                "TransactionParams");

            if (transactionParams != null) {
                // Set transaction timeout
                Attribute xaTimeoutAttribute = new Attribute("TransactionTimeout", 3600);

                editServiceConnection.setAttribute(transactionParams,
                                   xaTimeoutAttribute);
            }


            //set client parameters
            ObjectName clientParams = (ObjectName)
                                      editServiceConnection.getAttribute(jmsConnectionFactory,
                                                         "ClientParams");

            if (clientParams != null) {
                // Set Messages Received Per Session
                Attribute messagesMaximumAttribute =
                        new Attribute("MessagesMaximum", 10);

                editServiceConnection.setAttribute(clientParams,
                                   messagesMaximumAttribute);

                // Set Multicast Overrun Policy
                Attribute multicastOverrunPolicyAttribute =
                        new Attribute("MulticastOverrunPolicy", "KeepOld");

                editServiceConnection.setAttribute(clientParams,
                                   multicastOverrunPolicyAttribute);
            }
        }
        return jmsConnectionFactory;
    }

    /**
     * Destroys the named factory under the module's JMSResource if it exists. A null module is a
     * no-op.
     */
    public void removeJMSConnectionFactory(String connectionFactoryName,
                                           ObjectName jmsModule) throws
            Exception {
        ObjectName jmsConnectionFactory = null;
        if (jmsModule != null) {
            ObjectName jmsResource = (ObjectName)
                                     editServiceConnection.getAttribute(jmsModule,
                                                        "JMSResource");

            jmsConnectionFactory =
                    lookupConnectionFactory(editServiceConnection, jmsResource,
                                            connectionFactoryName);

            if (jmsConnectionFactory != null)
								invokeAction(	editServiceConnection, jmsResource,
														"destroyConnectionFactory",
														new Object[] {jmsConnectionFactory},
											 new String[] {
											 "javax.management.ObjectName"
							});
        }
    }


    /**
     * Works like configureConnectionFactorySubDeployment, but the target is looked up by the JMS
     * server's name. Queues and topics bound to this subdeployment therefore live on that JMS
     * server, which must already exist in the edit tree; installWLS creates it in the previous
     * session.
     */
    public ObjectName configureQueueTopicSubDeployment(String subDeploymentName, String jmsServerName, String jmsModuleName)
        throws Exception {
        ObjectName subDeployment = null;

        // look for the JMS module
        ObjectName jmsModule =
                lookupJMSSystemResource(editServiceConnection,
                                        domainConfigurationRoot, jmsModuleName);

        // if found
        if (jmsModule != null) {
            subDeployment = lookupSubDeployment(editServiceConnection, jmsModule,
                                                subDeploymentName);

            if (subDeployment == null) {
                // create the sub deployment
                subDeployment =
                        createObject(editServiceConnection, jmsModule,
                                     "createSubDeployment",
                                     new Object[] {subDeploymentName},
                                     new String[] {"java.lang.String"});
            }

            // get ObjectName of the target JMS server
            ObjectName targetMbean = getTargetMBean(jmsServerName);

            // add the target to this sub deployment
            invokeAction(editServiceConnection, subDeployment, "addTarget", new Object[] {targetMbean},
                                new String[] {"javax.management.ObjectName"});
        }
        return subDeployment;
    }

    /**
     * Destroys the subdeployment by name under the given module. A null module or a missing
     * subdeployment does nothing.
     */
    public void removeQueueTopicSubDeployment(String subDeploymentName,
            ObjectName jmsModule) throws Exception {
        if (jmsModule != null) {
            ObjectName subDeployment = lookupSubDeployment(editServiceConnection,
                    jmsModule, subDeploymentName);
            // delete subdeployment
            if (subDeployment != null)
                invokeAction(editServiceConnection, jmsModule,
                                     "destroySubDeployment",
                                     new Object[] {subDeployment},
                                     new String[] {
                                     "javax.management.ObjectName"});
        }
    }

    // Returns ObjectName for given subdeployment name
    public ObjectName getSubDeploymentMBean(String subDeploymentName, String jmsModuleName)
        throws Exception {
        // Returns null when either the module or the subdeployment is missing. configureJMSQueue,
        // configureJMSTopic and configureJMSConnectionFactory use that null to skip setting
        // SubDeploymentName.
        ObjectName subDeployment = null;

        // look for the JMS module
        ObjectName jmsModule =
                lookupJMSSystemResource(editServiceConnection,
                                        domainConfigurationRoot, jmsModuleName);

        if (jmsModule != null)
            subDeployment = lookupSubDeployment(editServiceConnection, jmsModule,
                                                subDeploymentName);

        return subDeployment;
    }


    /**
     * Finds or creates a queue under the module's JMSResource, sets its JNDI name, and binds it to
     * the named subdeployment when that exists. When the module is missing it returns null without
     * changes. The setJMSDest methods treat a null name as a no-op, so the later calls in
     * configureJMSResources do nothing for it.
     */
    public ObjectName configureJMSQueue(String queueName, String queueJndi,
                                        String jmsModuleName,
                                        String subDeploymentName) throws
            Exception {
        ObjectName jmsQueue = null;

        // look for the JMS module
        ObjectName jmsModule =
                lookupJMSSystemResource(editServiceConnection,
                                        domainConfigurationRoot, jmsModuleName);

        // JMS Queues
        if (jmsModule != null) {
            ObjectName jmsResource = (ObjectName)
                                     editServiceConnection.getAttribute(jmsModule,
                                                        "JMSResource");

            jmsQueue = lookupQueue(editServiceConnection, jmsResource, queueName);

            if (jmsQueue == null) {
                jmsQueue = createObject(editServiceConnection, jmsResource,
                                        "createQueue",
                                        new Object[] {queueName},
                                        new String[] {"java.lang.String"});
            }
            // Set the queue JNDI name
            Attribute jndiName =
                    new Attribute("JNDIName", new String(queueJndi));

            editServiceConnection.setAttribute(jmsQueue, jndiName);

            ObjectName subDeployment = getSubDeploymentMBean(subDeploymentName, jmsModuleName);

	    if (subDeployment != null) {
	    		// Set sub deployment
            		Attribute subDeploymentAttribute =
                		new Attribute("SubDeploymentName", new String(subDeploymentName));

           		editServiceConnection.setAttribute(jmsQueue,
                                       subDeploymentAttribute);
	    }
        }
        return jmsQueue;
    }

    /**
     * Destroys the queue through its parent JMSResource. A null module or an absent queue does
     * nothing.
     */
    public void removeJMSQueue(String queueName, ObjectName jmsModule) throws
            Exception {
        ObjectName jmsQueue = null;

        if (jmsModule != null) {
            ObjectName jmsResource = (ObjectName)
                                     editServiceConnection.getAttribute(jmsModule,
                                                        "JMSResource");

            // Look for the queue and remove it
            jmsQueue = lookupQueue(editServiceConnection, jmsResource, queueName);

            if (jmsQueue != null)
                invokeAction(editServiceConnection, jmsResource,
                                     "destroyQueue",
                                     new Object[] {jmsQueue},
                                     new String[] {
                                     "javax.management.ObjectName"});
        }
    }

    /**
     * TimeToDeliver is passed as a String. A null destination or a missing overrides bean makes
     * this a no-op.
     */
    public void setJMSDestTimeToDeliverOverride(ObjectName jmsDestination, String timeToDeliver)
        throws Exception {

	    if (jmsDestination != null) {

        	// get deliver override mbean
        	ObjectName deliveryParams = (ObjectName)
                                  editServiceConnection.getAttribute(jmsDestination,
                                                     "DeliveryParamsOverrides");

        if (deliveryParams != null) {
            // set time to deliver
            Attribute timeToDeliverAttribute = new Attribute("TimeToDeliver", timeToDeliver);

            editServiceConnection.setAttribute(deliveryParams,
                               timeToDeliverAttribute);

        	}
	    }
    }

    /**
     * Boxes the delay as a Long for the RedeliveryDelay attribute of the destination's
     * DeliveryParamsOverrides. A null destination makes this a no-op.
     */
    public void setJMSDestRedeliveryDelayOverride(ObjectName jmsDestination, long redeliveryDelay)
	throws Exception {

	    if (jmsDestination != null) {

        // get deliver override mbean
        	ObjectName deliveryParams = (ObjectName)
                                  editServiceConnection.getAttribute(jmsDestination,
                                                     "DeliveryParamsOverrides");

        	if (deliveryParams != null) {
            		// set redelivery delay
            		Attribute redeliveryDelayAttribute =
				new Attribute("RedeliveryDelay", new Long(redeliveryDelay));

            		editServiceConnection.setAttribute(deliveryParams,
                               redeliveryDelayAttribute);

        	}
	    }
    }


    /**
     * RedeliveryLimit lives on DeliveryFailureParams, not on the delivery overrides. A null
     * destination makes this a no-op.
     */
    public void setJMSDestRedeliveryLimit(ObjectName jmsDestination, int redeliveryLimit)
	throws Exception {

	    if (jmsDestination != null) {
        	// get delivery failure params mbean
        	ObjectName deliveryParams = (ObjectName)
                                  editServiceConnection.getAttribute(jmsDestination,
                                                     "DeliveryFailureParams");

		if (deliveryParams != null) {
            		Attribute redeliveryLimitAttribute =
                		new Attribute("RedeliveryLimit", new Integer(redeliveryLimit));

            		editServiceConnection.setAttribute(deliveryParams,
                            redeliveryLimitAttribute);

        	}
	    }
    }


    /**
     * The topic counterpart of configureJMSQueue, using lookupTopic and createTopic under the same
     * JMSResource, with the same null return when the module is missing.
     */
    public ObjectName configureJMSTopic(String topicName,
                                    	String topicJndi,
                                    	String jmsModuleName,
                                    	String subDeploymentName)
        throws Exception {

        ObjectName jmsTopic = null;

        // look for the JMS module
        ObjectName jmsModule =
                lookupJMSSystemResource(editServiceConnection,
                                        domainConfigurationRoot, jmsModuleName);

        // JMS Topics
        if (jmsModule != null) {
            ObjectName jmsResource = (ObjectName) editServiceConnection.getAttribute(jmsModule,
                                                        "JMSResource");

            jmsTopic = lookupTopic(editServiceConnection, jmsResource, topicName);

            if (jmsTopic == null) {
                jmsTopic = createObject(editServiceConnection, jmsResource,
                                        "createTopic", new Object[] {topicName},
                                        new String[] {"java.lang.String"});
            }
            // Set the topic JNDI name
            Attribute jndiAttribute =  new Attribute("JNDIName", new String(topicJndi));

            editServiceConnection.setAttribute(jmsTopic, jndiAttribute);

            ObjectName subDeployment = getSubDeploymentMBean(subDeploymentName, jmsModuleName);


	    	if (subDeployment != null) {
            		Attribute subDeploymentAttribute =
                    		new Attribute("SubDeploymentName", new String(subDeploymentName));

            		editServiceConnection.setAttribute(jmsTopic,
                               	subDeploymentAttribute);
	    	}

        }
        return jmsTopic;
    }

    /**
     * The topic counterpart of removeJMSQueue. A null module or an absent topic does nothing.
     */
    public void removeJMSTopic(String topicName, ObjectName jmsModule) throws
            Exception {
        ObjectName jmsTopic = null;

            if (jmsModule != null) {
                ObjectName jmsResource = (ObjectName)
                                         editServiceConnection.getAttribute(jmsModule,
                                                            "JMSResource");

                // Look for the topic and remove it
                jmsTopic = lookupTopic(editServiceConnection, jmsResource, topicName);

                if (jmsTopic != null)
                    invokeAction(editServiceConnection, jmsResource,
                                         "destroyTopic",
                                         new Object[] {jmsTopic},
                                         new String[] {
                                         "javax.management.ObjectName"});
            }
    }

    /**
     * Sets the error destination only when both names are non-null. configureJMSResources points
     * both message queues at the error queue this way.
     */
    public void setJMSErrorDestination(ObjectName jmsDestination, ObjectName errorDest)
        throws Exception {

	    if (jmsDestination != null) {

            // Set Error Destination
	    	if (errorDest != null) {

        	// get deliveryFailureParams mbean
        	ObjectName deliveryParams = (ObjectName)
                                  editServiceConnection.getAttribute(jmsDestination,
                                                     "DeliveryFailureParams");

        	if (deliveryParams != null) {
            		// set Error Destination
            		Attribute errDestAttribute = new Attribute("ErrorDestination", errorDest);

            		editServiceConnection.setAttribute(deliveryParams,
                               	errDestAttribute);
        		}
	    	}
	    }
    }

    /**
     * Only makes sure a template of this name exists in the module; no attributes are set on it.
     */
    public void configureTemplate(String templateName, String jmsModuleName)
        throws Exception {

        // look for the JMS module
        ObjectName jmsModule =
                lookupJMSSystemResource(editServiceConnection,
                                        domainConfigurationRoot, jmsModuleName);

        // JMS Templates
        if (jmsModule != null) {
            ObjectName jmsResource =
		(ObjectName) editServiceConnection.getAttribute(jmsModule,
                                                        "JMSResource");

            ObjectName template = lookupObject(editServiceConnection, jmsResource, "lookupTemplate", templateName);

            if (template == null)
                template = createObject(editServiceConnection, jmsResource,
                                        "createTemplate", new Object[] {templateName},
                                        new String[] {"java.lang.String"});
        }
    }


	private void configureJDBCs() throws Exception {
    	String connStr = "jdbc:oracle:thin:@";

      	adm_ds_mbean = configureDataSource("ADMDataSource",
    				connStr + getDataSourceDBServer("ADMDataSource"));

      	sarm_ds_mbean = configureDataSource("SARMDataSource",
        			connStr + getDataSourceDBServer("SARMDataSource"));

      	ctrl_ds_mbean = configureDataSource("CTRLDataSource",
        			connStr + getDataSourceDBServer("CTRLDataSource"));

      	nep_ds_mbean = configureDataSource("NEPDataSource",
        			connStr + getDataSourceDBServer("NEPDataSource"));

      	srp_ds_mbean = configureDataSource("SRPDataSource",
        			connStr + getDataSourceDBServer("SRPDataSource"));

    }

	/**
	 * The no-suffix form, used in the single-database case, so the data source keeps its plain
	 * name.
	 */
	private ObjectName configureDataSource(String dsName, String dbConnectString)
		throws Exception {

		return configureDataSource(dsName, dbConnectString, null);
	}

	/**
	 * Configures one data source named buildName(dsName + suffix) with JNDI name
	 * buildJNDIName(dsName + suffix). User and password come from the stored Properties of the
	 * unsuffixed dsName, so every RAC member of a schema shares its credentials. ADMDataSource
	 * with suffix -2 becomes E1.ADMDataSource-2 and uses ADMDataSource's user. Pools start at 3
	 * with a maximum of 25 and grow by 3; ADMDataSource uses 1, 5 and 1.
	 */
	private ObjectName configureDataSource(String dsName, String dbConnectString,
								String suffix)
		throws Exception {

		int iniCapacity = 3;
		int maxCapacity = 25;
		int increment = 3;
		String tmpDsName = null;

		// The ADM data source uses a smaller pool
		if (dsName.equalsIgnoreCase("ADMDataSource")) {
			iniCapacity = 1;
			maxCapacity = 5;
			increment = 1;
		}

		tmpDsName = dsName;
		if (suffix != null)
			tmpDsName = tmpDsName + suffix;

		display("configureDataSource(" + tmpDsName + ") : " + dbConnectString);

		ObjectName ds_mbean =
			configureJDBC(buildName(tmpDsName),
				buildJNDIName(tmpDsName),
				getServerName(),
          			dbConnectString,
        			getDataSourceUser(dsName),
            			getDataSourcePasswd(dsName),
				iniCapacity,
				maxCapacity,
				increment);
		return ds_mbean;
    }

	/**
	 * Turns one host:port:service token into host:port/service, so hA:1600:sA gives hA:1600/sA.
	 * Only the first three colon-separated parts are used. A token with fewer than three parts
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private String getJdbcConnectString(String inputStr) {

		String hostName = inputStr.split(":")[0];
	        String portNum = inputStr.split(":")[1];
        	String serviceName = inputStr.split(":")[2];

	        String connStr = hostName + ":" + portNum + "/" + serviceName;

		return connStr;
	}


	/**
	 * The RAC path. For each comma-separated token it configures five member data sources suffixed
	 * -1, -2 and so on, and builds a comma-separated list of member names per schema. It then
	 * creates one Failover multi data source per schema under the plain name and JNDI name,
	 * listing those members. With hA:1600:sA,hB:1600:sA the ADM list is
	 * E1.ADMDataSource-1,E1.ADMDataSource-2, and the members use jdbc:oracle:thin:@//hA:1600/sA
	 * and jdbc:oracle:thin:@//hB:1600/sA.
	 */
	private void configureMultiDataSources() throws Exception {

		StringBuilder admDSList = new StringBuilder();
		StringBuilder srpDSList = new StringBuilder();
		StringBuilder nepDSList = new StringBuilder();
		StringBuilder sarmDSList = new StringBuilder();
		StringBuilder ctrlDSList = new StringBuilder();

		String connStr = "jdbc:oracle:thin:@//";
		String dbConnectString;
		String suffix;

		// countTokens is read once, before the loop. nextToken inside the loop consumes tokens, so
		// a count read on each pass would shrink and stop the loop early.
		StringTokenizer cst = new StringTokenizer(this.racDBConnectString, ",");
		int numTokens = cst.countTokens();
		this.srp_rac_ds_mbean = new ObjectName[numTokens];
		this.adm_rac_ds_mbean = new ObjectName[numTokens];
		this.sarm_rac_ds_mbean = new ObjectName[numTokens];
		this.ctrl_rac_ds_mbean = new ObjectName[numTokens];
		this.nep_rac_ds_mbean = new ObjectName[numTokens];

	  	for (int idx = 0; idx < numTokens; idx++)  {

			dbConnectString = connStr + getJdbcConnectString(cst.nextToken());
			display("RAC DB Connect String: " + dbConnectString);

			suffix = "-" + (idx + 1);

			// The last member gets no trailing comma, so each list holds exactly numTokens names
			// separated by commas.
			if (idx + 1 == numTokens) {
				admDSList.append(buildName("ADMDataSource" + suffix));
				srpDSList.append(buildName("SRPDataSource" + suffix));
				nepDSList.append(buildName("NEPDataSource" + suffix));
				sarmDSList.append(buildName("SARMDataSource" + suffix));
				ctrlDSList.append(buildName("CTRLDataSource" + suffix));
			} else {
				admDSList.append(buildName("ADMDataSource" + suffix)).append(",");
				srpDSList.append(buildName("SRPDataSource" + suffix)).append(",");
				nepDSList.append(buildName("NEPDataSource" + suffix)).append(",");
				sarmDSList.append(buildName("SARMDataSource" + suffix)).append(",");
				ctrlDSList.append(buildName("CTRLDataSource" + suffix)).append(",");
			}

			// Members are configured before the multi data sources below, so every name in each
			// DataSourceList exists in the edit tree when the list is set.
			adm_rac_ds_mbean[idx] = configureDataSource("ADMDataSource", dbConnectString, suffix);
			sarm_rac_ds_mbean[idx] = configureDataSource("SARMDataSource", dbConnectString, suffix);
			ctrl_rac_ds_mbean[idx] = configureDataSource("CTRLDataSource", dbConnectString, suffix);
			nep_rac_ds_mbean[idx] = configureDataSource("NEPDataSource", dbConnectString, suffix);
			srp_rac_ds_mbean[idx] = configureDataSource("SRPDataSource", dbConnectString, suffix);
		}

		// The multi data source takes the schema's plain name and JNDI name, the ones the
		// single-database path uses. The JMS store setup and the runtime lookups therefore find
		// the same names in both modes.
		adm_multi_ds_mbean =
			configureJdbcMultiDataSource(buildName("ADMDataSource"),
				buildJNDIName("ADMDataSource"),
				getServerName(),
				"Failover",
				admDSList.toString());

		sarm_multi_ds_mbean =
			configureJdbcMultiDataSource(buildName("SARMDataSource"),
				buildJNDIName("SARMDataSource"),
				getServerName(),
				"Failover",
				sarmDSList.toString());

		ctrl_multi_ds_mbean =
			configureJdbcMultiDataSource(buildName("CTRLDataSource"),
				buildJNDIName("CTRLDataSource"),
				getServerName(),
				"Failover",
				ctrlDSList.toString());

		nep_multi_ds_mbean =
			configureJdbcMultiDataSource(buildName("NEPDataSource"),
				buildJNDIName("NEPDataSource"),
				getServerName(),
				"Failover",
				nepDSList.toString());

		srp_multi_ds_mbean =
			configureJdbcMultiDataSource(buildName("SRPDataSource"),
				buildJNDIName("SRPDataSource"),
				getServerName(),
				"Failover",
				srpDSList.toString());

	}


    /**
     * Reads the JTA bean from the edit root and sets its TimeoutSeconds to TIMEOUT. It needs an
     * open edit session. Errors are printed without a stack trace and rethrown.
     */
    public void configureJTA() throws Exception {
        try {

            // Get JTA Object Name
            jta_mbean = (ObjectName)
			editServiceConnection.getAttribute(domainConfigurationRoot, "JTA");

                    // Specify total transaction timeout
            Attribute timeoutSecondsAttribute = new Attribute("TimeoutSeconds",
                    	TIMEOUT);

            editServiceConnection.setAttribute(jta_mbean,
                    	timeoutSecondsAttribute);

        } catch (Exception e) {
            printException("configureJTA:Exception", e, false);
            throw e;
        }
    }


    /**
     * Creates or updates the JMS JDBC store with no prefix, targets it at the server, and backs it
     * with the ADM data source, single or multi. installWLS configures and activates that data
     * source in the previous session.
     */
    private void configureJMSJDBCStore()
        throws Exception {
        try {
	    	jms_store_mbean =
            	configurePersistentStore(buildName("JMSJDBCStore"),
                                		null,
                                		getServerName(),
                                		buildName("ADMDataSource"));

        } catch (Exception e) {
            printException("configureJMSJDBCStore:Exception", e, false);
            throw e;
        }
    }


    /**
     * Creates the module contents in dependency order. The factory's subdeployment (targeted at
     * the server) and the destinations' subdeployment (targeted at the JMS server) come first,
     * because the factory and destinations bind to them only if they already exist. The error
     * queue is created after the two message queues, and only then are both pointed at it. Queues
     * get a redelivery limit and delay; topics get the limit only.
     */
    private void configureJMSResources() throws Exception {

            // Configuring sub deployment
            configureConnectionFactorySubDeployment(	buildName("TopicConnectionFactory"),
                                			buildName("asap_jms_module"),
                                			getServerName());

    	// Configuring JMS Server
            configureQueueTopicSubDeployment(	buildName("JMSServer"),
                                			buildName("JMSServer"),
                                			buildName("asap_jms_module"));

            // The factory's name and its subdeployment name are both built from
            // TopicConnectionFactory, matching the subdeployment created above.
            jms_conn_factory_mbean = configureJMSConnectionFactory(buildName("TopicConnectionFactory"),
                                        		buildJNDIName("TopicConnectionFactory"),
                                        		buildName("TopicConnectionFactory"),
                                        		buildName("asap_jms_module"));

            // Configure JMS Queue
            queue_mbean = configureJMSQueue(buildName("MessageQueue"),
                                	buildJNDIName("MessageQueue"),
                                	buildName("asap_jms_module"),
                                	buildName("JMSServer"));

            setJMSDestRedeliveryLimit(queue_mbean, REDELIVERYLIMIT);
            setJMSDestRedeliveryDelayOverride(queue_mbean, REDELIVERY_DELAY_OVERRIDE);

            // Configure OCA JMS Queue
            oca_queue_mbean = configureJMSQueue(buildName("OCAMessageQueue"),
                                	buildJNDIName("OCAMessageQueue"),
                                	buildName("asap_jms_module"),
                                	buildName("JMSServer"));

            setJMSDestRedeliveryLimit(oca_queue_mbean, REDELIVERYLIMIT);
            setJMSDestRedeliveryDelayOverride(oca_queue_mbean, REDELIVERY_DELAY_OVERRIDE);


            queue_error_mbean =
		configureJMSQueue(buildName("ErrorQueue"),
                    buildJNDIName("ErrorQueue"),
                    buildName("asap_jms_module"),
                    buildName("JMSServer"));

            // Set only after the error queue exists. If it had not been created, its name would be
            // null and setJMSErrorDestination would skip it.
            setJMSErrorDestination(queue_mbean, queue_error_mbean);
            setJMSErrorDestination(oca_queue_mbean, queue_error_mbean);

            // Configure CMWS Adapter
            cmws_queue_mbean = configureJMSQueue(buildName("CMWSAdapterQueue"),
                                            buildJNDIName("CMWSAdapterQueue"),
                                            buildName("asap_jms_module"),
                                            buildName("JMSServer"));

            setJMSDestRedeliveryLimit(cmws_queue_mbean, REDELIVERYLIMIT);
            setJMSDestRedeliveryDelayOverride(cmws_queue_mbean, REDELIVERY_DELAY_OVERRIDE);

            // Configure the web service queue
            asapws_queue_mbean = configureJMSQueue(buildName("WebServiceQueue"),
                                            	buildJNDIName("WebServiceQueue"),
                                            	buildName("asap_jms_module"),
                                            	buildName("JMSServer"));

            setJMSDestRedeliveryLimit(asapws_queue_mbean, REDELIVERYLIMIT);
            setJMSDestRedeliveryDelayOverride(asapws_queue_mbean, REDELIVERY_DELAY_OVERRIDE);

            // Configure the JVT topic
            jvt_topic_mbean =
		    configureJMSTopic(buildName("JVTEventTopic"),
                        buildJNDIName("JVTEventTopic"),
                        buildName("asap_jms_module"),
                        buildName("JMSServer"));

            setJMSDestRedeliveryLimit(jvt_topic_mbean, REDELIVERYLIMIT);

            // Configure the XVT topic
            xvt_topic_mbean =
		    configureJMSTopic(buildName("XVTEventTopic"),
                        buildJNDIName("XVTEventTopic"),
                        buildName("asap_jms_module"),
                        buildName("JMSServer"));

            setJMSDestRedeliveryLimit(xvt_topic_mbean, REDELIVERYLIMIT);

            // Configure the OCAEventTopic
            oca_event_topic_mbean = configureJMSTopic(buildName("OCAEventTopic"),
                        buildJNDIName("OCAEventTopic"),
                        buildName("asap_jms_module"),
                        buildName("JMSServer"));

            setJMSDestRedeliveryLimit(oca_event_topic_mbean, REDELIVERYLIMIT);
    }

    /**
     * Runs the install as four edit sessions, each saved and activated before the next starts:
     * data sources; JMS store, JMS server and module; module contents; JTA timeout. Later stages
     * look up objects from earlier ones by name: the store names the ADM data source, the JMS
     * server names the store, and subdeployments target the JMS server. A lock failure ends the
     * install with a message. Exceptions are printed and rethrown, and stopEditSession runs on
     * every exit.
     */
    public void installWLS()
        throws Exception {
        Boolean status;
        try {
            // 1. configure all JDBCs.
            status = startEditSession();
            if (!status) {
                display("Unable to lock session for editing. Terminating the application.");
                return;
            }

            // racDB chooses between one data source per schema and RAC members plus one multi data
            // source per schema. Both paths end with the same plain names.
            if (this.racDB)
				configureMultiDataSources();
			else
            	// Configure JDBCs
        		configureJDBCs();


            status = saveAndActivate();

            //JMS
            status = startEditSession();
            if (!status) {
                display("Unable to lock session for editing. Terminating the application.");
                return;
            }

            // Configuring the JMS JDBC store
            configureJMSJDBCStore();

            // If any of the three store-enabled flags is true, the JMS server is backed by the
            // JDBC store. Only when all three are false is it configured without a store, which
            // also clears an existing server's store. main sets all three to true before calling
            // this.
            if (getJMSJVTTopicStoreEnabled().equals("true") ||
                getJMSXVTTopicStoreEnabled().equals("true") ||
                getJMSQueueStoreEnabled().equals("true"))
                // Configure JMS Server
                jmsserver_mbean =
                        configureJMSServer(buildName("JMSServer"),
                                           getServerName(),
                                           buildName("JMSJDBCStore"));
            else
                jmsserver_mbean =
                        configureJMSServer(buildName("JMSServer"),
                                           getServerName(), null);
            // Configuring jms module
            configureJMSModule(buildName("asap_jms_module"), getServerName());

            status = saveAndActivate();

            if (status) {
                display("Created MBean: " + jms_store_mbean);
                display("Created MBean: " + jms_store_mbean);
                display("Created MBean: " + jmsserver_mbean);
                display("Created JMS Module: " +
                                          buildName("asap_jms_module") +
                                          ", targeted to: " + getServerName());
            }
            // Configuring jms resources
            status = startEditSession();
            if (!status) {
                display("Unable to lock session for editing. Terminating the application.");
                return;
            }

            configureJMSResources();

            status = saveAndActivate();

            if (status) {
                display("Created MBean: " +
                                          buildJNDIName("TopicConnectionFactory") +
                                          " in JMS module: " + buildName("asap_jms_module"));
                display("Created MBean: " + buildJNDIName("MessageQueue") +
                                          " in JMS module : " + buildName("asap_jms_module"));

                display("Created MBean: " + buildJNDIName("OCAMessageQueue") +
                                          " in JMS module : " + buildName("asap_jms_module"));

                display("Created MBean: " +
                                          buildJNDIName("ErrorQueue") +
                                          " in JMS module : " + buildName("asap_jms_module"));

                display("Created MBean: " +
                                          buildJNDIName("CMWSAdapterQueue") +
                                          " in JMS module : " + buildName("asap_jms_module"));

                display("Created MBean: " +
                                          buildJNDIName("WebServiceQueue") +
                                          " in JMS module : " + buildName("asap_jms_module"));

                display("Created MBean: " + buildJNDIName("JVTEventTopic") +
                                          " in JMS module : " + buildName("asap_jms_module"));

                display("Created MBean: " + buildJNDIName("JVTEventTopic") +
                                          " in JMS module : " + buildName("asap_jms_module"));

                display("Created MBean: " + buildJNDIName("JVTEventTopic") +
                                          " in JMS module : " + buildName("asap_jms_module"));

                display("Created MBean: " + buildJNDIName("XVTEventTopic") +
                                          " in JMS module : " + buildName("asap_jms_module"));

                display("Created MBean: " + buildJNDIName("OCAEventTopic") +
                                          " in JMS module : " + buildName("asap_jms_module"));
            }
            // Configure the JTA
            status = startEditSession();
            if (!status) {
                display("Unable to lock session for editing. Terminating the application.");
                return;
            }

            configureJTA();
            status = saveAndActivate();

            if (status)
                display("Configured MBean: " + jta_mbean);

        } catch (Exception e) {
            printException("installWLS:Exception", e, false);
            throw e;
        } finally {
            // Runs even after an early return, so the lock from whichever session was started last
            // is released.
            status = stopEditSession();
        }
    }


    /**
     * In one edit session, removes the module contents, the subdeployments and the module, then
     * the JMS server, the JMS store and the five plain-named data sources. In RAC mode a second
     * session removes the suffixed members. Contents go before their containers, and the JMS
     * server and store go before the data source the store uses. The finally block ends the edit
     * session and clears the fields that resetMBeans covers.
     */
    public void uninstallWLS()
        throws Exception {
        Boolean status;
        try {
            // 1. remove all JMS and JDBC resources.
            status = startEditSession();
            if (!status) {
                display("Unable to lock session for editing. Terminating the application.");
                return;
            }


            ObjectName jmsModule = null;

            // look for the JMS module
            jmsModule = getJMSModule(buildName("asap_jms_module"));

            // Without the module, none of its contents can exist, so only the JMS server, the
            // store and the data sources are removed.
            if (jmsModule != null) {
                removeJMSQueue(buildName("MessageQueue"), jmsModule);
		removeJMSQueue(buildName("OCAMessageQueue"), jmsModule);
                removeJMSQueue(buildName("ErrorQueue"), jmsModule);
                removeJMSTopic(buildName("JVTEventTopic"), jmsModule);
                removeJMSTopic(buildName("XVTEventTopic"), jmsModule);
                removeJMSQueue(buildName("CMWSAdapterQueue"), jmsModule);
                removeJMSQueue(buildName("WebServiceQueue"), jmsModule);
                removeJMSTopic(buildName("OCAEventTopic"), jmsModule);
                removeJMSConnectionFactory(buildName("TopicConnectionFactory"), jmsModule);

                removeQueueTopicSubDeployment(buildName("JMSServer"), jmsModule);
                removeConnectionFactorySubDeployment(buildName("TopicConnectionFactory"), jmsModule);

                //Clean up ASAPModules ...
                removeJMSModule(buildName("asap_jms_module"));
            }

            // Now JMS Server Clean up
            removeJMSServer(buildName("JMSServer"));
            removePersistentStore(buildName("JMSJDBCStore"));

            // and last but not least some cleanup of JDBCs
            removeJDBCStore(buildName("ADMDataSource"));
            removeJDBCStore(buildName("SARMDataSource"));
            removeJDBCStore(buildName("CTRLDataSource"));
            removeJDBCStore(buildName("NEPDataSource"));
            removeJDBCStore(buildName("SRPDataSource"));

            // The plain-named resources are removed and activated before the members are destroyed
            // in the next session. In RAC mode these include the multi data sources whose lists
            // name those members.
            status = saveAndActivate();

			if (this.racDB) {
          			status = startEditSession();

				if (status) {

					StringTokenizer cst = new StringTokenizer(this.racDBConnectString, ",");
					String suffix;

					// Tokens are only counted, never consumed, so countTokens stays the same on
					// every pass. For hA:1600:sA,hB:1600:sA it removes the -1 and -2 members of
					// each schema. Because the suffixes follow the entry count, the connect string
					// must have as many entries as it had at install.
					for (int idx = 0; idx < cst.countTokens(); idx++)  {

						suffix = "-" + (idx + 1);

						removeJDBCStore(buildName("ADMDataSource"  + suffix));
						removeJDBCStore(buildName("SARMDataSource" + suffix));
						removeJDBCStore(buildName("CTRLDataSource" + suffix));
						removeJDBCStore(buildName("NEPDataSource"  + suffix));
						removeJDBCStore(buildName("SRPDataSource"  + suffix));

					}
	       				saveAndActivate();
				} else {
                			display("Unable to lock session for editing. Terminating the application.");
                			return;
				}

			}
        } catch (Exception e) {
            printException("uninstallWLS:Exception", e, false);
            throw e;
        } finally {
            status = stopEditSession();
	    try {
	    	// Cleared even on failure, so this instance does not reuse JMS server, store or data
	    	// source names from before the uninstall.
	    	resetMBeans();
	    } catch (Exception e) {
	    }
        }
    }

    /**
     * Prints, for each expected resource, whether it exists, using the runtime tree only. A queue
     * or topic counts as present only when both its configuration bean and its runtime bean on the
     * JMS server are found. Data sources also print their first JNDI name and their stored user
     * and server. initialize() must run first, because this reads serverRuntimeMBean, jta_mbean
     * and the stored data source Properties.
     */
    public void checkConfiguration() throws Exception {
        ObjectName mbean = null;
        ObjectName rmbean = null;
        ObjectName jmsrtmbean = null;

        try {
            rmbean = getJMSRuntimeModule(buildName("asap_jms_module"));
            if (rmbean != null) {
                display("JMS Module " + buildName("asap_jms_module") +
                                          " exists.");
            } else {
                display("JMS Module " + buildName("asap_jms_module") +
                                          " does not exist.");
            }

            // Check JMS Server
            mbean = getJMSServerMBean(buildName("JMSServer"));
            rmbean = getJMSServerRuntimeMBean(buildName("JMSServer"));
            if ((mbean != null) && (rmbean != null))
                display("JMS server " + buildName("JMSServer") +
                                          " exists.");
            else
                display("JMS server " + buildName("JMSServer") +
                                          " does not exist.");

            // Check MessageQueue
	    jmsrtmbean = rmbean;
            // jmsrtmbean holds the JMS server runtime, while rmbean is reused for each
            // destination. When the server runtime is missing, both stay null and every
            // destination is reported as missing.
            mbean = getJMSQueueDestinationMBean(buildName("MessageQueue"));
            if (jmsrtmbean != null)
            	rmbean = getJMSDestinationRuntimeMBean(jmsrtmbean, buildName("MessageQueue"));

            if (mbean != null && rmbean != null)
                display("JMS queue " + buildName("MessageQueue") +
                                          " exists.");
            else
                display("JMS queue " + buildName("MessageQueue") +
                                          " does not exist.");

            // Check OCAMessageQueue
            mbean = getJMSQueueDestinationMBean(buildName("OCAMessageQueue"));
            if (jmsrtmbean != null)
            	rmbean = getJMSDestinationRuntimeMBean(jmsrtmbean, buildName("OCAMessageQueue"));

            if (mbean != null && rmbean != null)
                display("JMS queue " + buildName("OCAMessageQueue") +
                                          " exists.");
            else
                display("JMS queue " + buildName("OCAMessageQueue") +
                                          " does not exist.");

            // Check ErrorQueue
            mbean = getJMSQueueDestinationMBean(buildName("ErrorQueue"));
            if (jmsrtmbean != null)
            	rmbean = getJMSDestinationRuntimeMBean(jmsrtmbean, buildName("ErrorQueue"));

            if (mbean != null && rmbean != null)
                display("JMS queue " + buildName("ErrorQueue") +
                                          " exists.");
            else
                display("JMS queue " + buildName("ErrorQueue") +
                                          " does not exist.");

            // Check JVTEventTopic
            mbean = getJMSTopicDestinationMBean(buildName("JVTEventTopic"));
            if (jmsrtmbean != null)
            	rmbean = getJMSDestinationRuntimeMBean(jmsrtmbean, buildName("JVTEventTopic"));

            if (mbean != null && rmbean != null)
                display("JMS topic " + buildName("JVTEventTopic") +
                                          " exists.");
            else
                display("JMS topic " + buildName("JVTEventTopic") +
                                          " does not exist.");

            // Check XVTEventTopic
            mbean = getJMSTopicDestinationMBean(buildName("XVTEventTopic"));
            if (jmsrtmbean != null)
            	rmbean = getJMSDestinationRuntimeMBean(jmsrtmbean, buildName("XVTEventTopic"));

            if (mbean != null && rmbean != null)
                display("JMS topic " + buildName("XVTEventTopic") +
                                          " exists.");
            else
                display("JMS topic " + buildName("XVTEventTopic") +
                                          " does not exist.");

            // Check OCAEventTopic
            mbean = getJMSTopicDestinationMBean(buildName("OCAEventTopic"));
            if (jmsrtmbean != null)
            	rmbean = getJMSDestinationRuntimeMBean(jmsrtmbean, buildName("OCAEventTopic"));

            if (mbean != null && rmbean != null)
                display("JMS topic " + buildName("OCAEventTopic") +
                                          " exists.");
            else
                display("JMS topic " + buildName("OCAEventTopic") +
                                          " does not exist.");

            // Check CMWSAdapterQueue
            mbean = getJMSQueueDestinationMBean(buildName("CMWSAdapterQueue"));
            if (jmsrtmbean != null)
            	rmbean = getJMSDestinationRuntimeMBean(jmsrtmbean, buildName("CMWSAdapterQueue"));

            if (mbean != null && rmbean != null)
                display("JMS queue " + buildName("CMWSAdapterQueue") +
                                          " exists.");
            else
                display("JMS queue " + buildName("CMWSAdapterQueue") +
                                          " does not exist.");

            // Check WebServiceQueue
            mbean = getJMSQueueDestinationMBean(buildName("WebServiceQueue"));
            if (jmsrtmbean != null)
            	rmbean = getJMSDestinationRuntimeMBean(jmsrtmbean, buildName("WebServiceQueue"));

            if (mbean != null && rmbean != null)
                display("JMS queue " + buildName("WebServiceQueue") +
                                          " exists.");
            else
                display("JMS queue " + buildName("WebServiceQueue") +
                                          " does not exist.");


            // Connection factories have no runtime check here; only the configuration bean is
            // looked up.
            mbean = getJMSFactoryMBean(buildName("TopicConnectionFactory"));
            if (mbean != null)
                display("JMS Connection Factory " +
                                          buildName("TopicConnectionFactory") +
                                          " exists.");
            else
                display("JMS Connection Factory " +
                        buildName("TopicConnectionFactory") +
                        " does not exist.");


            mbean = getJMSJDBCSTOREMBean(buildName("JMSJDBCStore"));
            if (mbean != null)
                display("JMS JDBC Store " + buildName("JMSJDBCStore") +
                                          " exists.");
            else
                display("JMS JDBC Store " + buildName("JMSJDBCStore") +
                                          " does not exist.");

            String[] jndiNames = null;

            mbean = getDataSourceMBean(buildName("SRPDataSource"));
            if (mbean != null) {
                display("JDBC datasource " +
                                          buildName("SRPDataSource") +
                                          " exists.");
                jndiNames = getDataSourceJNDIs(buildName("SRPDataSource"));
                display("JDBC datasource " +
                                          buildName("SRPDataSource") +
                                          " JNDI is " + jndiNames[0]);
                display("JDBC datasource " +
                                          buildName("SRPDataSource") +
                                          " userName is " + getDataSourceUser("SRPDataSource"));
                display("JDBC datasource " +
                                          buildName("SRPDataSource") +
                                          " DB server is " + getDataSourceDBServer("SRPDataSource"));
            } else
                display("JDBC datasource " +
                                          buildName("SRPDataSource") +
                                          " does not exist.");

            mbean = getDataSourceMBean(buildName("ADMDataSource"));
            if (mbean != null) {
                display("JDBC datasource " +
                                          buildName("ADMDataSource") +
                                          " exists.");
                jndiNames = getDataSourceJNDIs(buildName("ADMDataSource"));
                display("JDBC datasource " +
                                          buildName("ADMDataSource") +
                                          " JNDI is " + jndiNames[0]);
                display("JDBC datasource " +
                                          buildName("ADMDataSource") +
                                          " userName is " + getDataSourceUser("ADMDataSource"));
                display("JDBC datasource " +
                                          buildName("ADMDataSource") +
                                          " DB server is " + getDataSourceDBServer("ADMDataSource"));
            } else
                display("JDBC datasource " +
                                          buildName("ADMDataSource") +
                                          " does not exist.");

            mbean = getDataSourceMBean(buildName("SARMDataSource"));
            if (mbean != null) {
                display("JDBC datasource " +
                                          buildName("SARMDataSource") +
                                          " exists.");
                jndiNames = getDataSourceJNDIs(buildName("SARMDataSource"));
                display("JDBC datasource " +
                                          buildName("SARMDataSource") +
                                          " JNDI is " + jndiNames[0]);
                display("JDBC datasource " +
                                          buildName("SARMDataSource") +
                                          " userName is " + getDataSourceUser("SARMDataSource"));
                display("JDBC datasource " +
                                          buildName("SARMDataSource") +
                                          " DB server is " + getDataSourceDBServer("SARMDataSource"));
            } else
                display("JDBC datasource " +
                                          buildName("SARMDataSource") +
                                          " does not exist.");

            mbean = getDataSourceMBean(buildName("CTRLDataSource"));
            if (mbean != null) {
                display("JDBC datasource " +
                                          buildName("CTRLDataSource") +
                                          " exists.");
                jndiNames = getDataSourceJNDIs(buildName("CTRLDataSource"));
                display("JDBC datasource " +
                                          buildName("CTRLDataSource") +
                                          " JNDI is " + jndiNames[0]);
                display("JDBC datasource " +
                                          buildName("CTRLDataSource") +
                                          " userName is " + getDataSourceUser("CTRLDataSource"));
                display("JDBC datasource " +
                                          buildName("CTRLDataSource") +
                                          " DB server is " + getDataSourceDBServer("CTRLDataSource"));
            } else
                display("JDBC datasource " +
                                          buildName("CTRLDataSource") +
                                          " does not exist.");

            mbean = getDataSourceMBean(buildName("NEPDataSource"));
            if (mbean != null) {
                display("JDBC datasource " +
                                          buildName("NEPDataSource") +
                                          " exists.");
                jndiNames = getDataSourceJNDIs(buildName("NEPDataSource"));
                display("JDBC datasource " +
                                          buildName("NEPDataSource") +
                                          " JNDI is " + jndiNames[0]);
                display("JDBC datasource " +
                                          buildName("NEPDataSource") +
                                          " userName is " + getDataSourceUser("NEPDataSource"));
                display("JDBC datasource " +
                                          buildName("NEPDataSource") +
                                          " DB server is " + getDataSourceDBServer("NEPDataSource"));
            } else
                display("JDBC datasource " +
                                          buildName("NEPDataSource") +
                                          " does not exist.");

            // For this name only existence and the JNDI name are printed. initialize() stores no
            // Properties under RPCDataSource, so the user and server getters would have nothing to
            // read.
            mbean = getDataSourceMBean(buildName("RPCDataSource"));
            if (mbean != null) {
                display("JDBC datasource " +
                                          buildName("RPCDataSource") +
                                          " exists.");
                jndiNames = getDataSourceJNDIs(buildName("RPCDataSource"));
                display("JDBC datasource " +
                                          buildName("RPCDataSource") +
                                          " JNDI is " + jndiNames[0]);
            } else
                display("JDBC datasource " +
                                          buildName("RPCDataSource") +
                                          " does not exist.");

            // jta_mbean comes from initMBeans, so this reports the state at the time initialize()
            // ran.
            if (jta_mbean != null)
                display("JTA exists.");
            else
                display("JTA does not exist.");

            // Check Application
            mbean = getASAPApplicationMBean();
            if (mbean != null)
                display("ASAP application is deployed.");
            else
                display("ASAP application is not deployed.");

            // Application runtime
            mbean = getASAPApplicationRuntimeMBean();
            if (mbean != null)
                display("ASAP application runtime exists.");
            else
                display("ASAP application runtime does not exist.");

            // JSRP Runtime
            mbean = getJSRPComponentRuntimeMBean();
            if (mbean != null)
                display("JSRP component runtime exists.");
            else
                display("JSRP component runtime does not exist.");

            // SSAM Runtime
            mbean = getSSAMComponentRuntimeMBean();
            if (mbean != null)
                display("SSAM component runtime exists.");
            else
                display("SSAM component runtime does not exist.");

            // SADT Runtime
            mbean = getSADTComponentRuntimeMBean();
            if (mbean != null)
                display("SADT component runtime exists.");
            else
                display("SADT component runtime does not exist.");

	    // SADT Console Runtime
            mbean = getSADTConsoleComponentRuntimeMBean();
            if (mbean != null)
                display("SADT Console component runtime exists.");
            else
                display("SADT Console component runtime does not exist.");

	     // OCA Runtime
            mbean = getOCAComponentRuntimeMBean();
            if (mbean != null)
                display("OCA component runtime exists.");
            else
                display("OCA component runtime does not exist.");


            // CMWS Application
            mbean = getCMWSApplicationMBean();
            if (mbean != null)
                display("CMWS application is deployed.");
            else
                display("CMWS application is not deployed.");

            // CMWS Application Runtime
            mbean = getCMWSApplicationRuntimeMBean();
            if (mbean != null)
                display("CMWS application runtime exists.");
            else
                display("CMWS application runtime does not exist.");

	    // CMWS Runtime
            mbean = getCMWSComponentRuntimeMBean();
            if (mbean != null)
                display("CMWS component runtime exists.");
            else
                display("CMWS component runtime does not exist.");

            // SECURITY
            mbean = getSECUApplicationMBean();
            if (mbean != null)
                display("SECU application is deployed.");
            else
                display("SECU application is not deployed.");

            // SECURITY Application Runtime
            mbean = getSECUApplicationRuntimeMBean();
            if (mbean != null)
                display("SECU application runtime exists.");
            else
                display("SECU application runtime does not exist.");

	    // SECURITY Runtime
            mbean = getSecurityComponentRuntimeMBean();
            if (mbean != null)
                display("SECU component runtime exists.");
            else
                display("SECU component runtime does not exist.");


            display("The configuration check operation completed.");
        } catch (Exception e) {
            printException("checkConfiguration:Exception", e, false);
            throw e;
        }
    }

    /**
     * In its own edit session, adds the selected server as a target of the deployment whose
     * ApplicationName equals app. It returns false with a message when the lock, the target
     * server, the application or the activation fails; other exceptions propagate. stopEditSession
     * runs on every exit, including the early returns.
     */
    public boolean addAppTarget(String app) throws Exception {
        Boolean status;
        String targetName = getServerName();
        try {
            status = startEditSession();
            if (!status) {
                display("Unable to lock session for editing.");
                return false;
            }

            ObjectName target = getTargetMBean(targetName);

            if (target == null) {
                display("Unable to find target server: " + targetName);
                return false;
            }

            ObjectName[] appDeployments = (ObjectName[])
                                          editServiceConnection.getAttribute(domainConfigurationRoot,
                                                             "AppDeployments");

            // searchByAttribute reads each deployment's ApplicationName and returns the first
            // exact match, or null when there is none.
            ObjectName appDeployment = searchByAttribute( appDeployments,
			"ApplicationName", app);


            if (appDeployment == null)
            {
                display("Unable to find application: " + app);
                return false;
            }

            editServiceConnection.invoke(appDeployment,
                                      "addTarget",
                                      new Object[] {target},
                                      new String[] {"javax.management.ObjectName"});

            status = saveAndActivate();
            if (!status)
            {
                display("Unable to activate the changes.");
                return false;
            }

        } finally {
            stopEditSession();
        }

        display("Successfully added target " + targetName + " to " + app);

        return true;
    }

    /**
     * Queries the runtime tree with an ObjectName pattern such as *:Type=ServerRuntime,* and
     * returns one match. It returns null for no match, a malformed pattern or a failed query. When
     * several beans match, the one returned follows the result set's iteration order.
     */
    public ObjectName getMBean(String pattern) {

		ObjectName mbean = null;

		try	 {
			Set<ObjectName> mbeans = null;
			ObjectName query = new ObjectName(pattern);
			mbeans = domainRuntimeServiceConnection.queryNames(query, null);

			if (mbeans.size() > 0)
				mbean = (ObjectName) mbeans.toArray()[0];
		 } catch (Exception e) {
			printException("getMBean:Exception", e, true);
		}

		return mbean;
    }

    /**
     * Like getMBean, but returns the whole set. It returns null, not an empty set, when the
     * pattern is malformed or the query fails.
     */
    public Set<ObjectName> getMBeans(String pattern) {
		Set<ObjectName> mbeans = null;

		try	 {
			ObjectName query = new ObjectName(pattern);
			mbeans = domainRuntimeServiceConnection.queryNames(query, null);
		 } catch (Exception e) {
			printException("getMBeans:Exception", e, true);
		}

		return mbeans;
    }

    /* Return objectName of server runtimes*/
    public ObjectName[] getServerRuntimeMBeans() throws Exception {
        return (ObjectName[]) domainRuntimeServiceConnection.getAttribute(DOMAIN_RUNTIME_SERVICE, "ServerRuntimes");
    }

    /**
     * Configuration bean of a server, found by name from the runtime-side domain configuration. It
     * returns null on failure, after printing it.
     */
    public ObjectName getServerMBean(String serverName) {
        ObjectName serverMbean = null;
        try {
            serverMbean = lookupObject(domainRuntimeServiceConnection, domainMBean, "lookupServer", serverName);
        } catch (Exception e) {
            printException("getServerMBean:Exception", e, true);
        }
        return serverMbean;
    }

    /**
     * Runtime bean of a running server, found by name. The local variable shadows the field of the
     * same name, so this never changes serverRuntimeMBean.
     */
    public ObjectName getServerRuntimeMBean(String serverName) {
        ObjectName serverRuntimeMBean = null;
        try {
            serverRuntimeMBean = lookupObject(domainRuntimeServiceConnection, DOMAIN_RUNTIME_SERVICE, "lookupServerRuntime", serverName);
        } catch (Exception e) {
            printException("getServerRuntimeMBean:Exception", e, true);
        }
        return serverRuntimeMBean;
    }

    /*get jms server bean according to jms server name*/
    public ObjectName getJMSServerMBean(String jmsServerName) {

        ObjectName jmsServer = null;
        try {
            // look for the JMS Server
            jmsServer = lookupJMSServer(domainRuntimeServiceConnection, domainMBean, jmsServerName);

        } catch (Exception e) {
            printException("getJMSServerMBean:Exception", e, true);
        }

        return jmsServer;
    }

    /* get specified jms server in current domain runtime according jms server name*/
    public ObjectName getJMSServerRuntimeMBean(String jmsServerName) {

        // Scans the JMS servers on the selected server's JMS runtime for an exact Name match. Any
        // failure returns null without printing.
        ObjectName mbean = null;

        try {
            ObjectName jmsRuntime = (ObjectName) domainRuntimeServiceConnection.
                                    getAttribute(serverRuntimeMBean, "JMSRuntime");

            ObjectName[] jmsServers = (ObjectName[]) domainRuntimeServiceConnection.
                                      getAttribute(jmsRuntime, "JMSServers");

            if (jmsServers != null) {
                int length = jmsServers.length;

                for (int i = 0; i < length; i++) {
                    String name = ((String) domainRuntimeServiceConnection.getAttribute(jmsServers[i], "Name"));
                    if (name.equals(jmsServerName)) {
                        mbean = jmsServers[i];
                        break;
                    }
                }
            }
        } catch (Exception e) {

        }

        return mbean;
    }


    // Returns ObjectName of the JMS Runtime Module
    public ObjectName getJMSRuntimeModule(String moduleName) throws Exception {
        // Lookup failures are printed and give null instead of being thrown. The result is the
        // module's configuration bean as seen from the runtime side.
        ObjectName jmsModule = null;
        // look for the JMS module
        try {
            jmsModule = lookupJMSSystemResource(domainRuntimeServiceConnection,
                    domainMBean, moduleName);
        } catch (Exception e) {
            printException("getJMSRuntimeModule:Exception", e, true);
        }
        return jmsModule;
    }

    /*get specified JMSDestinationRuntimeMBean bean in jmsServerMbean */
    public ObjectName getJMSDestinationRuntimeMBean(ObjectName jmsServerMBean, String jmsDest) {

        // Runtime destinations are named module!destination. For system id E1 and MessageQueue the
        // name matched is E1.asap_jms_module!E1.MessageQueue, so callers pass the already prefixed
        // destination name.
        ObjectName mbean = null;

        try {
            String jmsDestWithMod = buildName("asap_jms_module") + "!" + jmsDest;
            ObjectName[] jmsDestinations = (ObjectName[]) domainRuntimeServiceConnection.
                                           getAttribute(jmsServerMBean, "Destinations");

            if (jmsDestinations != null) {
                int length = jmsDestinations.length;

                for (int i = 0; i < length; i++) {
                    String name = ((String) domainRuntimeServiceConnection.getAttribute(jmsDestinations[i], "Name"));
                    if (name.equals(jmsDestWithMod)) {
                        mbean = jmsDestinations[i];
                        break;
                    }
                }
            }
        } catch (Exception e) {
            printException("getJMSDestinationRuntimeMBean:Exception", e, true);
        }

        return mbean;
    }

    /**
     * Configuration bean of a queue in this system's module. It returns null when the module or
     * the queue is missing, or when a lookup fails, which is printed.
     */
    public ObjectName getJMSQueueDestinationMBean(String jmsDest) {

        ObjectName mbean = null;

        try {
            ObjectName jmsModule = null;

            // look for the JMS module
            jmsModule = lookupJMSSystemResource(domainRuntimeServiceConnection,
                                                domainMBean,
                                                buildName("asap_jms_module"));

            if (jmsModule != null) {
                ObjectName jmsResource = (ObjectName)
                                         domainRuntimeServiceConnection.getAttribute(jmsModule,
                        "JMSResource");

                mbean = lookupQueue(domainRuntimeServiceConnection, jmsResource, jmsDest);
            }

        } catch (Exception e) {
            printException("getJMSQueueDestinationMBean:Exception", e, true);
        }
        return mbean;
    }

    /**
     * The topic counterpart of getJMSQueueDestinationMBean, with the same null and printing rules.
     */
    public ObjectName getJMSTopicDestinationMBean(String jmsDest) {
        ObjectName mbean = null;
        try {
            ObjectName jmsModule = null;

            // look for the JMS module
            jmsModule = lookupJMSSystemResource(domainRuntimeServiceConnection,
                    domainMBean, buildName("asap_jms_module"));

            if (jmsModule != null) {
                ObjectName jmsResource = (ObjectName)
                                         domainRuntimeServiceConnection.getAttribute(jmsModule,
                        "JMSResource");

                mbean = lookupTopic(domainRuntimeServiceConnection, jmsResource, jmsDest);
            }
        } catch (Exception e) {
            printException("getJMSTopicDestinationMBean:Exception", e, true);
        }
        return mbean;
    }

    /**
     * A runtime-side lookup. Unlike lookupJDBCSystemResource, it prints and returns null on
     * failure.
     */
    public ObjectName getDataSourceMBean(String dataSourceName) {
        ObjectName jdbcSystemResource = null;

        try {
            // look for the JDBC data source
            jdbcSystemResource = lookupJDBCSystemResource(domainRuntimeServiceConnection, domainMBean, dataSourceName);
        } catch (Exception e) {
            printException("getDataSourceMBean:Exception", e, true);
        }
        return jdbcSystemResource;
    }

    /**
     * Walks from the data source through JDBCResource and JDBCDataSourceParams to JNDINames. It
     * returns null if the data source is missing or any step fails. checkConfiguration prints
     * element 0, so it calls this only after confirming the data source exists.
     */
    public String[] getDataSourceJNDIs(String dataSourceName) {
        String[] jndiNames = null;
        ObjectName jdbcSystemResource = null;
        try {
            // look for the JDBC data source
            jdbcSystemResource = lookupJDBCSystemResource(domainRuntimeServiceConnection, domainMBean,
                                 dataSourceName);
            ObjectName jdbcDataSourceParams = null;

            // Get the JDBCResource for this data source
            ObjectName jdbcResource = (ObjectName)
                                      domainRuntimeServiceConnection.getAttribute(jdbcSystemResource, "JDBCResource");

            if (jdbcResource != null) {
                // Get the JDBCDataSourceParams object for this JDBC data source
                jdbcDataSourceParams = (ObjectName)
                                       domainRuntimeServiceConnection.getAttribute(jdbcResource, "JDBCDataSourceParams");
              if (jdbcDataSourceParams != null) {
                    jndiNames = (String[]) domainRuntimeServiceConnection.getAttribute(jdbcDataSourceParams, "JNDINames");
               }
            }
        } catch (Exception e) {
            printException("getDataSourceJNDIs:Exception", e, true);
        }
        return jndiNames;
    }

    public ObjectName getPersistentStoreMBean(String storeName) {
        ObjectName persistentStore = null;
        try {
            persistentStore = lookupJDBCStore(domainRuntimeServiceConnection, domainMBean, storeName);
        } catch (Exception e) {
            printException("getPersistentStoreMBean:Exception", e, true);
        }
        return persistentStore;
    }

    /**
     * The no-argument getters below fix the name to one of this system's resources and differ only
     * in that name.
     */
    public ObjectName getJMSQueueMBean() {
        ObjectName mbean = null;
        try {
            mbean = getJMSQueueDestinationMBean(buildName("MessageQueue"));
        } catch (Exception e) {
            printException("getJMSQueueMBean:Exception", e, true);
        }
        return mbean;
    }

    public ObjectName getJMSOCAQueueMBean() {
        ObjectName mbean = null;
        try {
            mbean = getJMSQueueDestinationMBean(buildName("OCAMessageQueue"));
        } catch (Exception e) {
            printException("getJMSOCAQueueMBean:Exception", e, true);
        }
        return mbean;
    }


    public ObjectName getJMSJVTTOPICMBean() {
        ObjectName mbean = null;
        try {
            mbean = getJMSTopicDestinationMBean(buildName("JVTEventTopic"));
        } catch (Exception e) {
            printException("getJMSJVTTOPICMBean:Exception", e, true);
        }
        return mbean;
    }

    public ObjectName getJMSOCATOPICMBean() {
        ObjectName mbean = null;
        try {
            mbean = getJMSTopicDestinationMBean(buildName("OCAEventTopic"));
        } catch (Exception e) {
            printException("getJMSOCATOPICMBean:Exception", e, true);
        }
        return mbean;
    }

    public ObjectName getJMSXVTTOPICMBean() {
        ObjectName mbean = null;
        try {
            mbean = getJMSTopicDestinationMBean(buildName("XVTEventTopic"));
        } catch (Exception e) {
            printException("getJMSXVTTOPICMBean:Exception", e, true);
        }
        return mbean;
    }

    public ObjectName getJMSJDBCSTOREMBean() {
        ObjectName mbean = null;
        try {
	 mbean = getPersistentStoreMBean(buildName("JMSJDBCStore"));
        } catch (Exception e) {
            printException("getJMSJDBCSTOREMBean:Exception", e, true);
        }
        return mbean;
    }

    public ObjectName getJMSJDBCSTOREMBean(String storeName) {
        ObjectName mbean = null;
        try {
	 mbean = getPersistentStoreMBean(storeName);
        } catch (Exception e) {
            printException("getJMSJDBCSTOREMBean:Exception", e, true);
        }
        return mbean;
    }


    /**
     * Performs the same lookup as getJMSFactoryMBean(String), with the name fixed to this system's
     * TopicConnectionFactory.
     */
    public ObjectName getJMSFactoryMBean() {
        ObjectName mbean = null;
        try {
            ObjectName jmsModule = null;

            // look for the JMS module
            jmsModule = lookupJMSSystemResource(domainRuntimeServiceConnection,
                                                domainMBean, buildName("asap_jms_module"));

            if (jmsModule != null) {
                ObjectName jmsResource = (ObjectName)
                                         domainRuntimeServiceConnection.getAttribute(jmsModule, "JMSResource");

                mbean = lookupConnectionFactory(domainRuntimeServiceConnection, jmsResource,
                                                buildName("TopicConnectionFactory"));
            }
        } catch (Exception e) {
            printException("getJMSFactoryMBean:Exception", e, true);
        }
        return mbean;
    }

    public ObjectName getJMSFactoryMBean(String factoryName) {

        ObjectName mbean = null;

        try {
            ObjectName jmsModule = null;

        // look for the JMS module
            jmsModule = lookupJMSSystemResource(domainRuntimeServiceConnection,
                                                domainMBean, buildName("asap_jms_module"));

            if (jmsModule != null) {
                ObjectName jmsResource = (ObjectName)
                                         domainRuntimeServiceConnection.getAttribute(jmsModule, "JMSResource");

                mbean = lookupConnectionFactory(domainRuntimeServiceConnection, jmsResource, factoryName);
            }

        } catch (Exception e) {
            printException("getJMSFactoryMBean:Exception", e, true);
        }
        return mbean;
    }

    /**
     * Looks up an application deployment by its deployment name. It returns null when nothing is
     * deployed under that name or on failure.
     */
    public ObjectName getAppDeploymentMBean(String deployment) {

		ObjectName mbean = null;

		try	 {
                    mbean = lookupObject(domainRuntimeServiceConnection, domainMBean, "lookupAppDeployment", deployment);
		 } catch (Exception e) {
			printException("getAppDeploymentMBean:Exception", e, true);
		}
		return mbean;
    }

    /**
     * The deployment name is asap followed by the system id, so id E1 gives asapE1.
     */
    public ObjectName getASAPApplicationMBean() {
	return getAppDeploymentMBean("asap" +
					getSystemID());
    }

    /**
     * Looks the application runtime up on the selected server, so initialize() must have set
     * serverRuntimeMBean first.
     */
    public ObjectName getASAPApplicationRuntimeMBean() {
        ObjectName applBean = null;
        try {
                applBean = lookupObject(domainRuntimeServiceConnection,
					serverRuntimeMBean,
					"lookupApplicationRuntime",
					"asap" +
					getSystemID());

        } catch (Exception e) {
            printException("getASAPApplicationRuntimeMBean:Exception", e, true);
        }
        return applBean;
    }


    public ObjectName getSECUApplicationMBean() {
	return getAppDeploymentMBean("SecurityServices");
    }

    /**
     * For ApplicationRuntime, buildRuntimeObjectName returns the application name unchanged, so
     * this looks up the runtime named SecurityServices.
     */
    public ObjectName getSECUApplicationRuntimeMBean() {
        ObjectName applBean = null;
        try {
            applBean = lookupObject(domainRuntimeServiceConnection,
                                    serverRuntimeMBean,
                                    "lookupApplicationRuntime",
                                    buildRuntimeObjectName(getServerName(),
                		    "SecurityServices",
                                    "",
                                    "ApplicationRuntime"));
        } catch (Exception e) {
            printException("getSECUApplicationRuntimeMBean:Exception", e, true);
        }
        return applBean;
    }

    /**
     * The component name sought has the form server_/security; on server srv1 it is
     * srv1_/security.
     */
    public ObjectName getSecurityComponentRuntimeMBean() {
        ObjectName applBean = getSECUApplicationRuntimeMBean();
		String cname = getServerName() + "_" + "/" +
				"security";

        if (applBean != null)
		return getComponentRuntimeMBean(applBean, cname);
	else
		return null;
    }

    /**
     * For EJB components buildRuntimeObjectName returns the module name unchanged, so this finds
     * the component runtime named srp.jar. The SSAM and SADT getters below follow the same
     * pattern.
     */
    public ObjectName getJSRPComponentRuntimeMBean() {
        ObjectName applBean = this.getASAPApplicationRuntimeMBean();
        if (applBean != null)
		return getComponentRuntimeMBean(applBean, buildRuntimeObjectName(getServerName(),
                                        "asap" +
                                        getSystemID(), "srp.jar",
					"EJBComponentRuntime"));
	else
		return null;
    }

    public ObjectName getSSAMComponentRuntimeMBean() {
        ObjectName applBean = this.getASAPApplicationRuntimeMBean();
        if (applBean != null)
		return getComponentRuntimeMBean(applBean, buildRuntimeObjectName(getServerName(),
                                        "asap" +
                                        getSystemID(), "ssam.jar", 
					"EJBComponentRuntime"));
	else
		return null;
    }

    public ObjectName getSADTComponentRuntimeMBean() {
        ObjectName applBean = this.getASAPApplicationRuntimeMBean();
        if (applBean != null)
		return getComponentRuntimeMBean(applBean, buildRuntimeObjectName(getServerName(),
                                        "asap" +
                                        getSystemID(), "sadt.jar", 
					"EJBComponentRuntime"));
	else
		return null;
    }

    /**
     * Web components use the form server_/id/module, so on server srv1 with id E1 this looks for
     * srv1_/E1/sadtConsole. The OCA getter below works the same way.
     */
    public ObjectName getSADTConsoleComponentRuntimeMBean() {
        ObjectName applBean = this.getASAPApplicationRuntimeMBean();
        if (applBean != null)
                return getComponentRuntimeMBean(applBean, buildRuntimeObjectName(getServerName(),
                                        "asap" +
                                        getSystemID(), "sadtConsole",
                                        "WebAppComponentRuntime"));
        else
                return null;
    }

    public ObjectName getOCAComponentRuntimeMBean() {
        ObjectName applBean = this.getASAPApplicationRuntimeMBean();
        if (applBean != null)
                return getComponentRuntimeMBean(applBean, buildRuntimeObjectName(getServerName(),
                                        "asap" +
                                        getSystemID(), "OCA",
                                        "WebAppComponentRuntime"));
        else
                return null;
    }


    /**
     * A linear scan that reads one String attribute from each bean over the runtime connection. It
     * returns the first bean whose value equals valueToMatch, and null for a null array or no
     * match. Exceptions from reading an attribute propagate to the caller.
     */
    private ObjectName searchByAttribute(ObjectName[] mbeans, String attribute, String valueToMatch)
		throws
                    AttributeNotFoundException,
		    InstanceNotFoundException,
                    MBeanException,
                    ReflectionException,
                    IOException

    {
        String value;

        if (mbeans != null)
        for (ObjectName mbean : mbeans)
        {
            value = (String) domainRuntimeServiceConnection.getAttribute(mbean, attribute);

            if (value.equals(valueToMatch))
                return mbean;
        }

        return null;
    }

    /**
     * Compares two versions numerically after trimming them. Anything other than one to five
     * dot-separated numbers throws NumberFormatException. 1.0.9.0.0 against 1.1.0.0.1 compares
     * 100090000 with 101000001, so the result is negative.
     */
    private int compareVersions(String version1, String version2) throws NumberFormatException {
        Long v1 = convertVersionToLong(version1.trim());
        Long v2 = convertVersionToLong(version2.trim());
        return v1.compareTo(v2);
    }

    private Long convertVersionToLong(String version) throws NumberFormatException {

        // If a version is given with less than 5 segments, pad it out.
        if (version.matches("\\d+(\\.\\d+){0,3}")) {
               // Appending four zero segments and then keeping the first five pads any shorter
               // version: 2.3 becomes 2.3.0.0.0.0 and then 2.3.0.0.0. Five-segment input skips
               // this step.
               version = version + ".0.0.0.0";
               version = version.replaceAll("(\\d+(\\.\\d+){4}).*", "$1");
        }

        String regex="(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)"; 
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(version);
  
        if (!m.matches())
             throw new NumberFormatException("Version is not in 5-segment format: " + version);
       
        // A segment of three or more digits in positions 2 to 5 carries into the next higher
        // position. For example, 1.100.0.0.0 and 2.0.0.0.0 both give 200000000.
        long digit1 = Long.parseLong(m.group(1));
        long digit2 = Long.parseLong(m.group(2));
        long digit3 = Long.parseLong(m.group(3));
        long digit4 = Long.parseLong(m.group(4));
        long digit5 = Long.parseLong(m.group(5));

        // Segments 2 to 5 are weighted in steps of 100, so each holds up to two digits.
        return new Long(digit1 * (long)100000000 +
                        digit2 * (long)1000000 +
                        digit3 * (long)10000 +
                        digit4 * (long)100 +
                        digit5
                        );
     }

    /**
     * Decides how to deploy the cartridge_management_ws application. The action is deploy when no
     * deployment has that ApplicationName, and redeploy when its VersionIdentifier is below
     * 1.1.0.0.1, with a missing version counted as 1.0.0.0.0. It is skip when the selected server
     * is already a target, and add_target otherwise. Any failure leaves the action at ERROR, with
     * whatever version and targets were gathered.
     */
    public CmwsDeploymentInfo getCMWSDeploymentInfo() {
        CmwsDeploymentInfo info = new CmwsDeploymentInfo();
        info.action  = "ERROR";

        try {
            ObjectName applBean = getCMWSAppMBean();

            if (applBean == null)
            {
                info.action = "deploy";
            }
            else 
            {
                // Get current version.
                info.version = (String) domainRuntimeServiceConnection.getAttribute(applBean, "VersionIdentifier");
                if (info.version == null)
                    info.version = "1.0.0.0.0";

                // Get target list.
                ObjectName[] targets = (ObjectName[]) domainRuntimeServiceConnection.getAttribute(applBean, "Targets");
                // Target names are collected before the decision, so every outcome, redeploy
                // included, reports where the application was targeted.
                if (targets != null) {
                    for (ObjectName t : targets)
                        info.targets.add((String) domainRuntimeServiceConnection.getAttribute(t, "Name"));
                }

                // Decide what to do.
                if (compareVersions("1.1.0.0.1", info.version) > 0)
                    info.action = "redeploy";
                else if (info.targets.contains(getServerName()))
                    info.action = "skip";
                else
                    info.action = "add_target";
            }

        } catch (Exception e) {
            printException("getCMWSDeploymentInfo:Exception", e, true);
        }

        return info;
    }

    /**
     * Finds the deployment whose ApplicationName is cartridge_management_ws among all
     * AppDeployments of the runtime-side domain configuration.
     */
    private ObjectName getCMWSAppMBean() throws
                    AttributeNotFoundException,
		    InstanceNotFoundException,
                    MBeanException,
                    ReflectionException,
                    IOException
    {
            // Is the CMWS app deployed?
            ObjectName[] appDeployments = (ObjectName[]) domainRuntimeServiceConnection.
                    getAttribute(domainMBean, "AppDeployments");

            return searchByAttribute(appDeployments, "ApplicationName", "cartridge_management_ws");
    }

    public ObjectName getCMWSApplicationMBean() {
        ObjectName applBean = null;
        try {
                    applBean = getCMWSAppMBean();
        } catch (Exception e) {
            printException("getCMWSApplicationMBean:Exception", e, true);
        }

        return applBean;
    }

    /**
     * Searches the selected server's application runtimes, so initialize() must run first. It
     * returns null when the runtime is absent or on failure.
     */
    public ObjectName getCMWSApplicationRuntimeMBean() {
        ObjectName applBean = null;
        try {
            ObjectName[] appRuntimes = (ObjectName[]) domainRuntimeServiceConnection.
                    getAttribute(serverRuntimeMBean, "ApplicationRuntimes");

            applBean = searchByAttribute(appRuntimes, "ApplicationName" , "cartridge_management_ws"); 


            } catch (Exception e) {
            		printException("getCMWSApplicationRuntimeMBean:Exception", e, true);
        }
        return applBean;
    }

    /**
     * Returns the first component runtime whose name starts with server_/cartridge, such as
     * srv1_/cartridge on server srv1, or null when none matches.
     */
    public ObjectName getCMWSComponentRuntimeMBean() {
        ObjectName applBean = getCMWSApplicationRuntimeMBean();

        try {

		if (applBean != null)
		{
       	             ObjectName[] compRuntimes = (ObjectName[]) domainRuntimeServiceConnection.
                                           getAttribute(applBean, "ComponentRuntimes");

			if (compRuntimes != null)
			for (ObjectName runtime : compRuntimes)
			{
			  String name = (String) domainRuntimeServiceConnection.
			     		getAttribute(runtime, "Name");

        		  if (name.startsWith(getServerName() + "_" + "/" + "cartridge"))
				return runtime;
			}

		} 

        } catch (Exception e) {
            printException("getCMWSComponentRuntimeMBean:Exception", e, true);
        }

        return null;
    }

    /**
     * An exact-name scan of an application runtime's ComponentRuntimes. It returns null when none
     * matches or a read fails.
     */
    public ObjectName getComponentRuntimeMBean(ObjectName applRunBean, String componentName) {
        ObjectName mbean = null;
        try {
		String name; 

            ObjectName[] compRunTimes = (ObjectName[]) domainRuntimeServiceConnection.
                                        getAttribute(applRunBean, "ComponentRuntimes");

            if (compRunTimes != null) {
                int clength = compRunTimes.length;
                for (int j = 0; j < clength; j++) {
                    name = ((String) domainRuntimeServiceConnection.getAttribute(compRunTimes[j], "Name"));
                    if (name.equals(componentName)) {
                        mbean = compRunTimes[j];
                        break;
                    }
                }
            }
        } catch (Exception e) {
            printException("getComponentRuntimeMBean:Exception", e, true);
        }

        return mbean;
    }

    /**
     * Returns 0 when the attribute cannot be read, so callers cannot tell a read failure from a
     * state of 0.
     */
    public int getComponentDeploymentState(ObjectName component) {
        //This returns RtDepolymentState as integer.
        int deploymentState = 0;
        try {
		deploymentState = ((Integer) domainRuntimeServiceConnection.getAttribute(component, "DeploymentState")).intValue();

        } catch (Exception e) {
            printException("getComponentRuntimeMBean:Exception", e, true);
        }
        return deploymentState;
    }

    /**
     * Prefixes the system id and a dot, so id E1 with JMSServer gives E1.JMSServer. Every resource
     * this class installs is named through this method.
     */
    public String buildName(String suffix) {
        // This returns the name of the artifact.
                return (getSystemID() + "." +  suffix);
    }

    /**
     * For id E1 and MessageQueue this yields
     * System.E1.ApplicationType.ServiceActivation.Application.1-0;7-3;ASAP.Comp.MessageQueue.
     */
    public String buildJNDIName(String suffix) {
        //  This returns the JNDI name of the mdb queue destination or data source
        return ("System." + getSystemID() + ".ApplicationType.ServiceActivation.Application.1-0;7-3;ASAP.Comp."
                + suffix);
    }

    /**
     * Maps a runtime bean type to the Name this class matches against. ApplicationRuntime gives
     * the application name, EJBComponentRuntime gives the module name, and WebAppComponentRuntime
     * gives target_/systemid/module. Any other type gives an empty string, and the type test
     * ignores case.
     */
    public String buildRuntimeObjectName(String target, String applName, String componentName, String mbeanType) {

        if (mbeanType.equalsIgnoreCase("ApplicationRuntime"))
            return applName;
        else if (mbeanType.equalsIgnoreCase("EJBComponentRuntime"))
            return componentName;
        else if (mbeanType.equalsIgnoreCase("WebAppComponentRuntime"))
            return (target + "_"  + "/" + getSystemID() + "/" + componentName);
        else
            return "";
    }

    /**
     * Returns the text between the first = and the first comma, so Name=appA,Type=T gives appA.
     * There must be a comma after the =; otherwise substring throws.
     */
    protected String getApplName(String arguments) {

        int index_begin = arguments.indexOf("=");
        int index_end = arguments.indexOf(",");

        return arguments.substring(index_begin + 1, index_end);
    }


    /**
     * Follows getCause to the innermost exception, so printed messages show the underlying failure
     * rather than a JMX wrapper. A null argument is rejected with IllegalArgumentException.
     */
    private static Throwable getRootCause(Throwable ex) {
        if (ex == null) {
            throw new IllegalArgumentException("Invalid argument specified. Argument should not be null");
        }

        Throwable root = ex;
        while (root.getCause() != null)
            root = root.getCause();

        return root;
    }

    /**
     * Prints a blank line, then either message: cause or the cause's message alone, on standard
     * output. When requested, the stack trace goes to standard error. Both use the root cause.
     */
    public static void printException(String message, Throwable t, boolean stackTrace) {
        t = getRootCause(t);
        System.out.println();
        if (message != null) {
            display(message + ": " + t.getMessage());
        } else
            display(t.getMessage());

        if (stackTrace)
            t.printStackTrace(System.err);
    }

    public static void display(String str) {

        System.out.println(str);
    }


	/**
	 * Splits at the last colon. For x:hostA:1600, db_port gives 1600 and db_hostname gives hostA,
	 * the text between the last two colons. Any other position gives null.
	 */
	protected String filterName(String url, String position) {
	if (position.equalsIgnoreCase("db_port")) {

		int index = url.lastIndexOf(":");
		String port = url.substring(index+1);		
		
		return port;
	}
	else if (position.equalsIgnoreCase("db_hostname")) {

		int index = url.lastIndexOf(":");

		String suburl = url.substring(0, index);
                index = suburl.lastIndexOf(":");

                return suburl.substring(index + 1);
	}
	return null;
    }

    /**
     * Command-line entry point. It parses the options with ASAPConfigMenu, connects, picks a
     * server (prompting until one is entered), sets the system id and RAC string, runs
     * initialize(), and then performs install, uninstall, check or add-app-target. For install it
     * first fills in each data source's user, password and server from the menu and sets all three
     * store flags to true. Any exception is printed and the process exits with status 1.
     */
    public static void main(String[] arg) throws Exception {

        ASAPConfiguration WLSConfig = null;
        String applType;
        String servers;
	String selectedServer;

	// A lone -h prints the usage text before any option is parsed or any connection is made.
	if ((arg.length == 1) && (arg[0].equals("-h"))) {
		System.out.println(usage);
		return;
	}

        try {
            // Get all the parameters and check them.
            menu = new ASAPConfigMenu(arg);

            if (menu.checkParameters() == false)
                return;

            // Start configuration
            WLSConfig = new ASAPConfiguration(menu.getWLS_url(), menu.getWLS_user(),
                                              menu.getWLS_password());

            // Config domain name
            WLSConfig.setDomainName(WLSConfig.getActiveDomainName());

            //Get server names
            String[] servernames = WLSConfig.getServerNames();
            if ((servernames == null) || (servernames.length == 0)) {
                display("Can't find running server under domain:" +
                                          WLSConfig.getActiveDomainName());
                return;
            }


            // The joined list is shown in the prompt when no server name was given.
            servers = ASAPConfigMenu.joinServerNames(servernames);
	    selectedServer = menu.getWLS_server();
            if (selectedServer==null) {
                do {
		    selectedServer = ASAPConfigMenu.getInputStr("Please input one server name from( " +
                                                     servers + "):");
                } while (selectedServer == null);
            }
            WLSConfig.setServerName(selectedServer);

	    // The system id and RAC string must be set before initialize(), which builds every lookup
	    // name from the id.
	    WLSConfig.setSystemID(menu.getEnvId());
	    WLSConfig.setRacDBConnectString(menu.getRacDBConnStr());
            WLSConfig.initialize();

            //Do an action according to application type
            applType = menu.getApplType();

            // initialize() has already stored a Properties for each of the five data sources, so
            // the setters below have an entry to write into.
            if (applType.equals("install")) {
                //Set data source parameters

                WLSConfig.setDataSourceUser("ADMDataSource",
                		        menu.getDBInfo(ASAPConfigMenu.ADMDB_USER,
                               	"Please input ADMDB user name: "));

                WLSConfig.setDataSourcePasswd("ADMDataSource",
                	     menu.getDBInfo(ASAPConfigMenu.ADMDB_PASSWORD,
                               	"Please input ADMDB password : "));

                WLSConfig.setDataSourceDBServer("ADMDataSource",
                	     menu.getDBInfo(ASAPConfigMenu.ADMDB_SERVER_NAME,
                               	"Please input ADMDB Server name :"));

                WLSConfig.setDataSourceUser("SARMDataSource",
               		        menu.getDBInfo(ASAPConfigMenu.SARMDB_USER,
                               	"Please input SARMDB user name : "));

                WLSConfig.setDataSourcePasswd("SARMDataSource",
                	     menu.getDBInfo(ASAPConfigMenu.SARMDB_PASSWORD,
                               	"Please input SARMDB password : "));

                WLSConfig.setDataSourceDBServer("SARMDataSource",
                	     menu.getDBInfo(ASAPConfigMenu.SARMDB_SERVER_NAME,
                               	"Please input SARMDB Server name : "));

                WLSConfig.setDataSourceUser("CTRLDataSource",
               		        menu.getDBInfo(ASAPConfigMenu.CTRLDB_USER,
                               	"Please input CTRLDB user name : "));

                WLSConfig.setDataSourcePasswd("CTRLDataSource",
                	     menu.getDBInfo(ASAPConfigMenu.CTRLDB_PASSWORD,
                               	"Please input CTRLDB password : "));

                WLSConfig.setDataSourceDBServer("CTRLDataSource",
                	     menu.getDBInfo(ASAPConfigMenu.CTRLDB_SERVER_NAME,
                               	"Please input CTRLDB Server name : "));

                WLSConfig.setDataSourceUser("NEPDataSource",
               		        menu.getDBInfo(ASAPConfigMenu.NEPDB_USER,
                               	"Please input NEPDB user name : "));

                WLSConfig.setDataSourcePasswd("NEPDataSource",
                	     menu.getDBInfo(ASAPConfigMenu.NEPDB_PASSWORD,
                               	"Please input NEPDB password : "));

                WLSConfig.setDataSourceDBServer("NEPDataSource",
                	     menu.getDBInfo(ASAPConfigMenu.NEPDB_SERVER_NAME,
                               	"Please input NEPDB Server name : "));

                WLSConfig.setDataSourceUser("SRPDataSource",
               		        menu.getDBInfo(ASAPConfigMenu.SRPDB_USER,
                               	"Please input SRPDB user name: "));

                WLSConfig.setDataSourcePasswd("SRPDataSource",
                                menu.getDBInfo(ASAPConfigMenu.SRPDB_PASSWORD,
                               	"Please input SRPDB password : "));

                WLSConfig.setDataSourceDBServer("SRPDataSource",
                	     menu.getDBInfo(ASAPConfigMenu.SRPDB_SERVER_NAME,
                               	"Please input SRPDB Server name : "));
               	// Read again through getDBInfo, replacing the value set from getRacDBConnStr
               	// above. This second value decides RAC mode for installWLS.
               	WLSConfig.setRacDBConnectString(
			menu.getDBInfo(ASAPConfigMenu.RAC_DB_CONN_STR,
				"Please input RAC DB Connection String : "));

		// Setting the flags to true overrides what initialize() read from an existing JMS server,
		// so installWLS backs the JMS server with the JDBC store.
		WLSConfig.setJMSQueueStoreEnabled("true");
		WLSConfig.setJMSXVTTopicStoreEnabled("true");
		WLSConfig.setJMSJVTTopicStoreEnabled("true");

                WLSConfig.installWLS();
            } else if (applType.equals("uninstall")) {
                WLSConfig.uninstallWLS();
            } else if (applType.equals("check")) {
                WLSConfig.checkConfiguration();
	    } else if (applType.equals(ASAPConfigMenu.ADD_APP_TARGET)) {

		if (!WLSConfig.addAppTarget(menu.getApplicationName()))
		{
        		display("ERROR: Operation " + ASAPConfigMenu.ADD_APP_TARGET +
							" did not complete successfully.");
		}

            } else {
                display("Wrong appl type!!!");
            }
        } catch (Exception e) {
            printException("Main:Exception", e, true);
	    System.exit(1);
	    return;
        } finally {
            if (WLSConfig != null)
                WLSConfig.close();
        }
    }

    /*The class file has four functions:
     * 1. install ADM,SARM,CTRL,SRP and NEP connection datasources
     *    as well as JMS connection factory and destinations, JMSStore and JMSServer to the WebLogic Server.
     * 2. uninstall all resources from WebLogic Server.
     * 3. check all resources from WebLogic Server.
     * 4. adds the current server as a target to the specified application.
     *
     * option  -c url of  WebLogic Server Admin server
     *         -u username of running Weblogic Server
     *         -p password
     *         -h help
     *         -i environment id
     *         -s server name
     *         -a values: install, uninstall, check, or the add-app-target type
     * */

	private static final String usage =
	"   Name     :     ASAPConfiguration \n" +
	"   Description :     The class file has four functions:\n" +
 	"                     1. install ADM,SARM,CTRL,SRP and NEP connection datasources\n" +
 	"                        as well as JMS connection factory and destinations, JMSStore\n" +
 	"                        and JMSServer to the WebLogic Server.\n" +
 	"                     2. uninstall all resources from WebLogic Server.\n" +
 	"                     3. check all resources from WebLogic Server.\n" +
 	"                     4. adds the current server as a target to the specified application.\n" +
	"   Invocation  :     java -cp $ASAP_BASE/lib/asaplibcommon.jar:$WL_HOME/lib/weblogic.jar \n" +
	"                        com.brivanex.activation.config.ASAPConfiguration \n" +
	"   Option      :     -a applType     ---- Application Type : install, uninstall, check, or " + ASAPConfigMenu.ADD_APP_TARGET + "\n" +
	"                     -c url          ---- url (t3/t3s) of Weblogic Server running \n" +
	"                     -h hostname     ---- host name which Weblogic Server running \n" +
	"                     -n portnumber   ---- port number which Weblogic Server listening\n" +
	"                     -s servername   ---- Weblogic Server name\n" +
	"                     -u username     ---- username who log in Weblogic Server\n" +
	"                     -p password     ---- password which is used by user to login WLS\n" +
	"                     -i env id       ---- used to identify these services in WLS\n" +
	"                     -f filename     ---- store data for configure WLS services, \n" +
	"                                          format: name=value\n" +
	"                     -d applName     ---- The application name (only used for " + ASAPConfigMenu.ADD_APP_TARGET + "),\n" +
	"                     -r racDBConnStr ---- RAC DB Connection String\n" +
	"                                          format: <Host1>:<Port1>:<ServiceName>,<Host2>:<Port1>:<ServiceName>\n" +
	"                     -h help\n" +
	"   input       :     There are two ways to input configuration data. \n" +
	"                     1. You can enter data from command line according to promption.\n" +
	"                     2. You can edit a property file as a input data. The format is \n" +
	"                        the same as ASAPConfiguration.properties we provided. \n" +
	"                        The default file name is ASAPConfiguration.properties \n" +
	"                        in the current directory\n" +
	"                     3. The command line values would override the same values in \n" +
	"                        property file.\n" +
        "  Example property file :\n" +
        "       #Application Type : install, uninstall or check\n" +
        "       APPL_TYPE=install\n" +
        "       #wls url : url (t3/t3s) of Weblogic Server \n" +
        "       WLS_URL=[t3/t3s]://<WLS_HOST<:<WLS_PORT>\n" +
        "       #host name : host name which Weblogic Server running \n" +
        "       WLS_HOST=wlshost.example\n" +
        "       #portnumber : port number which Weblogic Server listening\n" +
        "       WLS_PORT=7111\n" +
        "       #servername : name of the Weblogic Server\n" +
        "       WLS_SERVER=AdminServer\n" +
        "       #username : username who log in Weblogic Server\n" +
        "       WLS_USER=system\n" +
        "       #password : password which is used by user to login WLS\n" +
        "       WLS_PASSWORD=weblogic\n" +
        "       #env id : used to identify these services in WLS\n" +
        "       ENV_ID=S228\n" +
        "       #username : username for ADM Database\n" +
        "       ADMDB_USER=admS228\n" +
        "       #password : password for ADM Database\n" +
        "       ADMDB_PASSWORD=admS228\n" +
        "       #Server name : ADM Database Server name\n" +
        "       ADMDB_SERVER_NAME=dbhost.example\n" +
        "       #username : username for SARM Database\n" +
        "       SARMDB_USER=sarmS228\n" +
        "       #password : password for SARM Database\n" +
        "       SARMDB_PASSWORD=sarmS228\n" +
        "       #Server name : SARM Database Server name\n" +
        "       SARMDB_SERVER_NAME=dbhost.example\n" +
        "       #username : username for CTRL Database\n" +
        "       CTRLDB_USER=ctrlS228\n" +
        "       #password : password for CTRL Database\n" +
        "       CTRLDB_PASSWORD=ctrlS228\n" +
        "       #Server name : CTRL Database Server name\n" +
        "       CTRLDB_SERVER_NAME=dbhost.example\n" +
        "       #username : username for NEP Database\n" +
        "       NEPDB_USER=nepS228\n" +
        "       #password : password for NEP Database\n" +
        "       NEPDB_PASSWORD=nepS228\n" +
        "       #Server name : NEP Database Server name\n" +
        "       NEPDB_SERVER_NAME=dbhost.example\n" +
        "       #username : username for SRP Database\n" +
        "       SRPDB_USER=srpS228\n" +
        "       #password : password for SRP Database\n" +
        "       SRPDB_PASSWORD=srpS228\n" +
        "       #Server name : SRP Database Server name\n" +
        "       SRPDB_SERVER_NAME=dbhost.example\n" +
        "       RAC_DB_CONN_STR=<Host1>:<Port1>:<ServiceName>,<Host2>:<Port1>:<ServiceName>\n";

    /**
     * The result of getCMWSDeploymentInfo. action is one of deploy, redeploy, skip, add_target or
     * ERROR; version is the deployed VersionIdentifier; targets lists the names of the current
     * targets. Being an inner class, its instances need an enclosing ASAPConfiguration.
     */
    public class CmwsDeploymentInfo {
        public String action = "";
        public String version = "";
        public List<String> targets = new ArrayList<String>();
    }

}
