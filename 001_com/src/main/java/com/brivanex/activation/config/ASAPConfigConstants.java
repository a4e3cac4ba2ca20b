/*
 * Gathers the fixed strings and numbers of the configuration tool as interface constants: the
 * WebLogic JNDI factory, data source and connection pool names, JMS server, queue, topic and store
 * names, WebLogic management bean type names, JDBC URL and driver templates with template pool
 * values, keys read from configuration files, application and archive names, and the words for
 * deployment options. No behaviour lives here. Each field is implicitly public, static and final,
 * so a class can name the constants through the interface or by implementing it.
 */
package com.brivanex.activation.config;

/** This is an interface that defines constants for ASAPConfig project
  * Variables in this interface defined as a class name or other names
  * that can be used in system by Jar files.
 */
public interface ASAPConfigConstants { 
  
  /**
   * Class name of WebLogic's JNDI initial context factory, the kind of value set as
   * Context.INITIAL_CONTEXT_FACTORY in a JNDI environment to reach a WebLogic server.
   */
  final static String JNDI_FACTORY = "weblogic.jndi.WLInitialContextFactory";
  final static String JSRP_SYSTEMID = "jsrp_systemid";
  final static String JSRP_PREFIX = "serviceactivation.Nortel";
  /**
   * Data source names for six schemas, given in the same order as the pool names below (SRP, SARM,
   * CTRL, ADM, NEP, RPC), so the two groups pair one to one; a new schema keeps that pairing only
   * if it is added to both groups.
   */
  final static String SRP_DATASOURCE = "SRPDataSource";
  final static String SARM_DATASOURCE = "SARMDataSource";
  final static String CTRL_DATASOURCE = "CTRLDataSource";
  final static String ADM_DATASOURCE = "ADMDataSource";
  final static String NEP_DATASOURCE = "NEPDataSource";
  final static String RPC_DATASOURCE = "RPCDataSource";
  final static String RAC_AT_FAILOVER = "Failover";
  final static String SRP_POOLNAME = "SRPConnectionPool";
  final static String SARM_POOLNAME = "SARMConnectionPool";
  final static String CTRL_POOLNAME = "CTRLConnectionPool";
  final static String ADM_POOLNAME = "ADMConnectionPool";
  final static String NEP_POOLNAME = "NEPConnectionPool";
  final static String RPC_POOLNAME = "RPCConnectionPool";
  /**
   * Same text as MBEAN_TYPE_JMSSERVER, and JSRP_JMSJDBCSTORE below has the same text as
   * MBEAN_TYPE_JMSJDBCSTORE; the fields are separate, so editing one of a pair leaves the other
   * unchanged.
   */
  final static String JSRP_JMSSERVER_NAME = "JMSServer";
  final static String JSRP_JMSQUEUE_NAME = "MessageQueue";
  final static String JSRP_ERROR_QUEUE_NAME = "ErrorQueue";
  final static String SRT_REDELIVERYQUEUE_NAME = "SRT.Automation.RedeliveryQueue";
  final static String SRT_ERRORQUEUE_NAME = "SRT.Automation.ErrorQueue";
  final static String JSRP_JMSTOPIC_JVTNAME = "JVTEventTopic";
  final static String JSRP_JMSTOPIC_XVTNAME = "XVTEventTopic";
  final static String OCA_JMSTOPIC_NAME = "OCAEventTopic";
  final static String OCA_JMSQUEUE_NAME = "OCAMessageQueue";
  final static String JSRP_JMSJDBCSTORE = "JMSJDBCStore";
  final static String JSRP_STARTUP_NAME = "SarmEventListener";
  final static String JSRP_JMSCONNECTIONFACTORY_QUEUENAME = "QueueConnectionFactory";
  final static String JSRP_JMSCONNECTIONFACTORY_TOPICNAME = "TopicConnectionFactory";
  final static String CMWS_JMSQUEUE_NAME = "CMWSAdapterQueue";
  final static String ASAPWS_JMSQUEUE_NAME = "WebServiceQueue";
  /**
   * WebLogic management bean type names; the entries ending in Runtime are the runtime
   * counterparts of configuration types listed above them, such as JMSServer and JMSServerRuntime.
   */
  final static String MBEAN_TYPE_DOMAIN = "Domain";
  final static String MBEAN_TYPE_SERVER = "Server";
  final static String MBEAN_TYPE_CLUSTER = "Cluster";
  final static String MBEAN_TYPE_JTA = "JTA";
  final static String MBEAN_TYPE_SERVERRUNTIME = "ServerRuntime";
  final static String MBEAN_TYPE_JDBCCONNECTIONPOOL = "JDBCConnectionPool";

  final static String MBEAN_TYPE_JMSSERVER = "JMSServer";
  final static String MBEAN_TYPE_JMSTEMPLATE = "JMSTemplate";
  final static String MBEAN_TYPE_JMSQUEUE = "JMSQueue";
  final static String MBEAN_TYPE_JMSTOPIC = "JMSTopic";
  final static String MBEAN_TYPE_DISTRIBUTED_JMSQUEUE = "JMSDistributedQueue";
  final static String MBEAN_TYPE_DISTRIBUTED_JMSTOPIC = "JMSDistributedTopic";
  final static String MBEAN_TYPE_DISTRIBUTED_JMSQUEUE_MEMBER = "JMSDistributedQueueMember";
  final static String MBEAN_TYPE_DISTRIBUTED_JMSTOPIC_MEMBER = "JMSDistributedTopicMember";
  final static String MBEAN_TYPE_JMSJDBCSTORE = "JMSJDBCStore";
  final static String MBEAN_TYPE_JMSCONNECTIONFACTORY = "JMSConnectionFactory";
  final static String MBEAN_TYPE_JDBCDATASOURCE = "JDBCDataSource";
  final static String MBEAN_TYPE_APPLICATION = "Application";
  final static String MBEAN_TYPE_EJBCOMPONENT = "EJBComponent";
  final static String MBEAN_TYPE_APPLICATION_RUNTIME= "ApplicationRuntime";
  final static String MBEAN_TYPE_EJBCOMPONENT_RUNTIME = "EJBComponentRuntime";
  final static String MBEAN_TYPE_WEBAPPCOMPONENT_RUNTIME = "WebAppComponentRuntime";
  final static String MBEAN_TYPE_JDBCCONNECTIONPOOL_RUNTIME = "JDBCConnectionPoolRuntime";
  final static String MBEAN_TYPE_JMSSERVER_RUNTIME = "JMSServerRuntime";
  final static String MBEAN_TYPE_JMSDESTINATION_RUNTIME = "JMSDestinationRuntime";

  final static String DS_NAME = "DSName";
  final static String DS_POOLNAME = "PoolName";
  final static int TIMEOUT = 4800;
  final static int REDELIVERYLIMIT = 10;
  final static int REDELIVERY_DELAY_OVERRIDE = 5000;

  // Oracle driver and startup class templates
  final static String TEMPLATE_ORACLE_URL = "jdbc:oracle:thin";
  /**
   * TEMPLATE_ORACLE_URL holds only the scheme of an Oracle thin-driver JDBC URL, so host, port and
   * server must still be appended before it can be connected to; this string names the driver
   * class that accepts such URLs.
   */
  final static String TEMPLATE_ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
  /**
   * A fully qualified class name held as plain text, so moving or renaming that class is not
   * caught at build time and this string has to be changed with it.
   */
  final static String TEMPLATE_STARTUP_CLASSNAME = "com.brivanex.activation.srp.event.ListenSarmEvents";

  // This is for JDBCConnectionPool variables
  final static String TEMPLATE_POOL_HOSTNAME = "dbhost.example";
  final static String TEMPLATE_POOL_PORTNUMBER = "5000";
  final static String TEMPLATE_POOL_SERVER = "SUNORA19";
  final static String TEMPLATE_POOL_PASSWORD = "<password>";
  final static String TEMPLATE_POOL_USER = "<user>";
  final static String TEMPLATE_STARTUP_APPLNAME = "SRP_SU229";
  // Sybase driver templates
  final static String TEMPLATE_SYBASE_URL = "jdbc:sybase:Tds";
  /**
   * As with Oracle, the Sybase URL template is only the scheme part 'jdbc:sybase:Tds', with no
   * host or port.
   */
  final static String TEMPLATE_SYBASE_DRIVER = "com.sybase.jdbc2.jdbc.SybConnectionPoolDataSource";

  // This section defines how variables parsed from ASAPConfiguration files
  final static String DB_HOSTNAME = "db_hostname";
  final static String DB_PORTNUMBER = "db_port";
  final static String DB_USER = "user";
  final static String DB_PASSWORD = "password";
  final static String DB_SERVER = "server";
  final static String QUEUE_STOREENABLED = "queue_storeenabled";
  final static String XVTTOPIC_STOREENABLED = "xvttopic_storeenabled";
  final static String JVTTOPIC_STOREENABLED = "jvttopic_storeenabled";

  final static String DOMAIN_NAME = "domain_name";
  final static String SERVER_NAME = "server_name";

  /**
   * Each deployable unit has a name plus archive names: srp, SecurityServices and sadt each have
   * an ear and a jar, and the cartridge management service has an ear only.
   */
  final static String JSRPSERVICES = "srp";
  final static String JSRP_EAR_FILE = "srp.ear";
  final static String JSRP_JAR_FILE = "srp.jar";

  final static String CMWS ="cartridge_management_ws";
  /**
   * The web service name and the web context share the text 'cartridge' but are separate fields,
   * so changing one does not change the other.
   */
  final static String CMWS_WEB_SERVICE = "cartridge";
  final static String CMWS_WEB_CONTEXT = "cartridge";
  final static String CMWS_EAR_FILE = "cartridge_management_ws.ear";
  final static String CMWS_VERSION  = "1.1.0.0.1";

  final static String SECURITYSERVICES = "SecurityServices";
  final static String SECURITY_WEB_SERVICE = "security";
  final static String SECURITY_EAR_FILE = "SecurityServices.ear";
  final static String SECURITY_JAR_FILE = "SecurityChangePassword.jar";

  final static String SADTSERVICES = "sadt";
  final static String SADT_WEB_SERVICE = "sadtConsole";
  final static String SADT_EAR_FILE = "sadt.ear";
  final static String SADT_JAR_FILE = "sadt.jar";

  final static String ASAP_APPLICATION  = "asap";
  final static String LOG_WEB_SERVICE  = "log.war";
  final static String OCA_WEB_SERVICE  = "OCA";
  final static String SSAM_JAR_FILE = "ssam.jar";

  final static String JSRP = "JSRP";
  final static String SECU = "SECU";
  final static String SADT = "SADT";

  // This parameter for Jms Module Name
  final static String JMS_MODULE_NAME = "asap_jms_module";

  // Variables for deployment options
  final static String ADD_TARGET = "add_target";
  /**
   * ADD_TARGET, DEPLOY, REDEPLOY and SKIP are lower case while ERROR is upper case, so any
   * case-sensitive comparison against them must use the same case.
   */
  final static String DEPLOY = "deploy";
  final static String REDEPLOY = "redeploy";
  final static String SKIP = "skip";
  final static String ERROR = "ERROR";
}
