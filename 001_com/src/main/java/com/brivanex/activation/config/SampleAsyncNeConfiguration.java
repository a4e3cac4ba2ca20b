/*
 * Command-line tool that sets up, tears down or reports the WebLogic resources for an asynchronous
 * JMS sample, selected by its first argument. main checks the twelve positional arguments,
 * connects through a shared ASAPConfiguration and confirms the target server exists. It then takes
 * one of three branches. configure builds the data source, the persistent store and the JMS
 * server, activates them, and then builds the module, subdeployment, queue and connection factory
 * in a second edit session. unconfigure removes the same resources in reverse order, while query
 * only reports which of them are present.
 */
package com.brivanex.activation.config;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class SampleAsyncNeConfiguration {
	/**
	 * Set once in main after the argument checks and shared by all three branches; the first try
	 * block exits on any failure, so the later branches can rely on it being non-null.
	 */
	private static ASAPConfiguration asapWLBean = null;
	/**
	 * Printed when the argument count is not twelve or the action is not recognised; it lists the
	 * positional arguments in the order main reads them.
	 */
	private static final String usage = "    Name : SampleAsyncNeConfiguration \n" +
			"    Description : This class file configures, unconfigures and queries Weblogic server \n" +
			"                  for resources needed for the asynchornious JeNEP NE sample. \n" +
			"    Invocation  : java -cp $ASAP_BASE/lib/asaplibcommon.jar:$ASAP_BASE/lib/weblogic.jar \n" +
			"                  com.brivanex.activation.config.SampleAsyncNeConfiguration \n" +
			"                  <configure|unconfigure|query> <wls_url> <wls_user> <wls_password> \n" +
			"                  <wls_server> <jmscli_envid> <jms_queue> <jms_factory> \n" +
			"                  <jms_jdbc_data_source> <db_url> <db_user> <db_pwd> \n" +
			"    Example invocation: \n" +
			"                  java -cp $ASAP_BASE/lib/asaplibcommon.jar:$ASAP_BASE/lib/weblogic.jar \n" +
			"                  com.brivanex.activation.config.SampleAsyncNeConfiguration \n" +
			"                  query t3://wlshost.example:33701 weblogic weblogic1 \n" +
			"                  Man1 JMSCLI JMSCLI.MessageQueue JMSCLI.JMSConnectionFactory \n" +
			"                  JMSCLI.JDBCDataSource" +
			" (DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)" +
			"(HOST = 127.0.0.1)(PORT = 1521))) "  +
			"(CONNECT_DATA = (SERVICE_NAME = SERVICE_DB)" + 
			" (FAILOVER_MODE = (TYPE = select) (METHOD = basic) " + 
			"(RETRIES = 20) (DELAY = 15)))) asapuser" +
			" asapuser \n";

	/**
	 * Used only by the query branch, whose callers ignore the return value, so a missing resource
	 * is reported but never changes the exit status.
	 */
	private static boolean checkExists(Object object, String objectName) {
		if (object == null) {
			System.out.println(objectName + " does not exist.");
			return false;
		}
		System.out.println(objectName + " exists.");
		return true;
	}

	/**
	 * Used by configure, where every false result leads the caller to close the connection and
	 * exit with status 1.
	 */
	private static boolean checkCreated(Object object, String objectName) {
		if (object == null) {
			System.out.println(objectName + " could not be created.");
			return false;
		}
		System.out.println(objectName + " created successfully.");
		return true;
	}

	public static void main(String args[]) {
		String action = "query";
		String url = null;
		String usr = null;
		String password = null;
		String wls_server = null;
		String jmscli_envid = null;
		String jms_server = null;
		String jms_queue = null;
		String jdbc_store = null;
		String jms_factory = null;
		String jms_jdbc_data_source = null;
		String db_url = null;
		String db_user = null;
		String db_pwd = null;
		ObjectName server_mbean = null;
		ObjectName jmsserver = null;

		boolean result = false;
		Boolean status;

		try {
			// Exactly twelve arguments are required; any other count prints usage and exits before
			// anything is parsed.
			if (args.length != 12) {
				System.out.println(usage);
				System.exit(1);
			}

			action = args[0];
			url = args[1];
			usr = args[2];
			password = args[3];
			wls_server = args[4];
			jmscli_envid = args[5];
			jms_queue = args[6];
			jms_factory = args[7];
			jms_jdbc_data_source = args[8];

			db_url = args[9];
			db_user = args[10];
			db_pwd = args[11];

			// Derived names follow the environment id, so "JMSCLI" gives "JMSCLI.JMSServer" and
			// "JMSCLI.JMSJDBCStore"; the module name is built the same way later as id +
			// ".jms_module".
			jms_server = jmscli_envid + ".JMSServer";
			jdbc_store = jmscli_envid + ".JMSJDBCStore";

			System.out.println("action=" + action);
			System.out.println("url=" + url);
			System.out.println("usr=" + usr);
			System.out.println("wls_server=" + wls_server);
			System.out.println("jmscli_envid=" + jmscli_envid);
			System.out.println("jms_server=" + jms_server);
			System.out.println("jms_queue=" + jms_queue);
			System.out.println("jdbc_store=" + jdbc_store);
			System.out.println("jms_factory=" + jms_factory);
			System.out.println("jms_jdbc_data_source=" + jms_jdbc_data_source);
			System.out.println("db_url=" + db_url);
			System.out.println("db_user=" + db_user);

			// The server name is set before initialize is called, and the server MBean lookup
			// below comes after initialize.
			asapWLBean = new ASAPConfiguration(url, usr, password);
			asapWLBean.setServerName(wls_server);
			asapWLBean.initialize();

			server_mbean = asapWLBean.getServerMBean(wls_server);

			// A null MBean means the named server is unknown to the domain, so no branch is
			// attempted.
			if (server_mbean == null) {
				System.out.println("WebLogic Server " + wls_server
						+ " does not exist.");
				System.exit(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		status = new Boolean(true);

		// Action matching is case-sensitive; "Configure" falls through to the usage branch.
		if (action.equals("configure")) {
			try {
				// Configure uses two edit sessions: the JMS server must be activated in the first,
				// because the subdeployment created in the second targets it by name.
				status = asapWLBean.startEditSession();
				if (!status.booleanValue()) {
					System.out
							.println("Unable to lock session for editing. Terminating the application.");
					System.exit(1);
				}

				// The JDBC URL is formed by prefixing db_url with "jdbc:oracle:thin:@", and the
				// data source name is passed for both of the first two parameters.
				ObjectName ds_mbean = asapWLBean.configureJDBC(
						jms_jdbc_data_source, jms_jdbc_data_source, wls_server,
						"jdbc:oracle:thin:@" + db_url, db_user, db_pwd, 1, 10,
						1);
				
				result = checkCreated(ds_mbean, jms_jdbc_data_source);
				if (!result) {
					asapWLBean.close();
					System.exit(1);
				}

				// create JMS JDBC Store
				ObjectName jmsjdbcstore = asapWLBean.configurePersistentStore(
						jdbc_store, null, wls_server, jms_jdbc_data_source);
				
				result = checkCreated(jmsjdbcstore, jdbc_store);
				if (!result) {
					asapWLBean.close();
					System.exit(1);
				}

				// create JMS server
				jmsserver = asapWLBean.configureJMSServer(jms_server,
						wls_server, jmscli_envid + ".JMSJDBCStore");
				
				result = checkCreated(jmsserver, jms_server);
				if (!result) {
					asapWLBean.close();
					System.exit(1);
				}

				// A failed activation exits at once without calling close.
				status = asapWLBean.saveAndActivate();
				if (!status.booleanValue()) {
					System.out
							.println("WebLogic resource configuration failed.");
					System.exit(1);
				} else {
					System.out
							.println("WebLogic resource configuration completed successfully.");
				}

				status = asapWLBean.startEditSession();
				if (!status.booleanValue()) {
					System.out
							.println("Unable to lock session for editing. Terminating the application.");
					System.exit(1);
				}

				// create JMS Module

				ObjectName jmsModule = asapWLBean.getJMSModule(jmscli_envid
						+ ".jms_module");
				// An existing module is reused; otherwise one is created on the server and looked
				// up again so the variable reflects the new module.
				if (jmsModule == null)
					asapWLBean.configureJMSModule(jmscli_envid
							+ ".jms_module", wls_server);
				jmsModule = asapWLBean.getJMSModule(jmscli_envid + ".jms_module");

				// create subdeployment

				ObjectName subdep = asapWLBean.configureQueueTopicSubDeployment(
						"myQueueSubDeployment", jmscli_envid + ".JMSServer",
						jmscli_envid + ".jms_module");
				
				result = checkCreated(subdep, "myQueueSubDeployment");
				if (!result) {
					asapWLBean.close();
					System.exit(1);
				}

				// create JMS queue

				ObjectName jmsqueue = asapWLBean.configureJMSQueue(jms_queue,
						"jms/" + jms_queue, jmscli_envid + ".jms_module",
						"myQueueSubDeployment");
				
				result = checkCreated(jmsqueue, jms_queue);
				if (!result) {
					asapWLBean.close();
					System.exit(1);
				}

				// create JMS connection factory

				ObjectName jmsconfact = asapWLBean.configureJMSConnectionFactory(
						jms_factory, "jms/" + jms_factory,
						"myQueueSubDeployment", jmscli_envid + ".jms_module");
				
				result = checkCreated(jmsconfact, jms_factory);
				if (!result) {
					asapWLBean.close();
					System.exit(1);
				}

				status = asapWLBean.saveAndActivate();
				if (!status.booleanValue()) {
					System.out
							.println("WebLogic resource configuration failed.");
					System.exit(1);
				} else {
					System.out
							.println("WebLogic resource configuration completed successfully.");
				}

			} catch (Exception e) {
				// Any exception in configure prints its trace, closes the connection and exits
				// with status 1.
				e.printStackTrace();
				asapWLBean.close();
				System.exit(1);
			} finally {
				// System.exit ends the JVM, so this finally block is reached only on normal
				// completion, not on the exit paths above. Those that still hold the edit lock
				// call close() first, which cancels the edit; a failed saveAndActivate has
				// already cancelled it.
				status = asapWLBean.stopEditSession();
			}
		} else if (action.equals("unconfigure")) {
			try {
				// Everything is removed in one edit session. Dependents go first: queue, factory,
				// subdeployment and module, then the JMS server, the store and the data source.
				status = asapWLBean.startEditSession();
				if (!status.booleanValue()) {
					System.out
							.println("Unable to lock session for editing. Terminating the application.");
					System.exit(1);
				}

				// remove JMS Module
				ObjectName jmsModule = asapWLBean.getJMSModule(jmscli_envid
						+ ".jms_module");
				// Resources inside the module are removed only when the module is found, but the
				// server, store and data source removals run either way.
				if (jmsModule != null) {
					asapWLBean.removeJMSQueue(jms_queue, jmsModule);
					asapWLBean.removeJMSConnectionFactory(jms_factory,
							jmsModule);
					asapWLBean.removeQueueTopicSubDeployment(
							"myQueueSubDeployment", jmsModule);
					asapWLBean.removeJMSModule(jmscli_envid + ".jms_module");
				}
				// remove JMS server
				asapWLBean.removeJMSServer(jms_server);

				// remove JMS JDBC Store
				asapWLBean.removePersistentStore(jdbc_store);

				// The data source is removed by the same name that configure used to create it.
				asapWLBean.removeJDBCStore(jms_jdbc_data_source);

				status = asapWLBean.saveAndActivate();
				if (!status.booleanValue()) {
					System.out
							.println("WebLogic resource unconfiguration failed.");
					System.exit(1);
				} else {
					System.out
							.println("WebLogic resource unconfiguration completed successfully.");
				}

			} catch (Exception e) {
				e.printStackTrace();
				asapWLBean.close();
				System.exit(1);
			} finally {
				status = asapWLBean.stopEditSession();
			}
		} else if (action.equals("query")) {
			// Query opens no edit session and only reads state, so it exits with status 0 even
			// when every resource is missing.
			try {

				jmsserver = asapWLBean.getJMSServerRuntimeMBean(jms_server);
				checkExists(jmsserver, "JMS server " + jms_server);

				// get JMS Module
				ObjectName jmsModule = asapWLBean
						.getJMSRuntimeModule(jmscli_envid + ".jms_module");
				checkExists(jmsModule, "JMS Module " + jmscli_envid
						+ ".jms_module");

				ObjectName jmsqueue = null;
				if (jmsModule != null) {
					// The queue is found through the domain runtime connection: it reads the
					// module's JMSResource attribute and then invokes lookupQueue with the queue
					// name and a one-entry String signature.
					MBeanServerConnection drtcon = asapWLBean
							.getDomainRuntimeServiceConnection();
					ObjectName jmsResource = (ObjectName) drtcon.getAttribute(
							jmsModule, "JMSResource");
					jmsqueue = (ObjectName)drtcon.invoke(jmsResource, "lookupQueue",
								new Object[]{jms_queue},
								new String[]{"java.lang.String"});
					// Only reached when the module exists; otherwise the queue is not reported at
					// all.
					checkExists(jmsqueue, "JMS Queue " + jms_queue);
				}

				ObjectName jmsjdbcstore = asapWLBean.getJMSJDBCSTOREMBean(jdbc_store);
				checkExists(jmsjdbcstore, "JMS JDBC Store " + jdbc_store);

				ObjectName ds_mbean = asapWLBean.getDataSourceMBean(jms_jdbc_data_source);
				checkExists(ds_mbean, "JDBC datasource " + jms_jdbc_data_source);

			} catch (Exception e) {
				// Unlike the other branches, this handler exits without calling close.
				e.printStackTrace();
				System.exit(1);
			}
		} else {
			// Any other action prints usage and exits with status 1 after the connection has
			// already been opened.
			System.out.println(usage);
			System.exit(1);
		}

	}

}
