package com.brivanex.activation.jinterpreter.config;

/** 
   * Holds configuration and publicly visible definitions.
   */
public interface IConfig {

  public static final String LOG4J = "/com/brivanex/activation/jinterpreter/config/log4j.xml";

  public static final String JNEP_REMOTE_LOG = "JNEP_REMOTE_LOG";

  public static final boolean JNEP_REMOTE_LOG_DEFAULT = false;

  /**
   * ConfigLogger enables JMX only when all three JVM properties are non-empty.
   */
  public static final String[] PROPERTIES_TO_CHECK = {
			"com.sun.management.jmxremote.port"
			,"com.sun.management.jmxremote.authenticate"
			,"com.sun.management.jmxremote.ssl"
	};
  
  /**
   * Identifies our MBean in JMX server 
   */
  public static final String JMX_JNEP_MBEAN_TYPE        = "com.brivanex.activation.jinterpreter.config:type=";
  /**
   * The ObjectName is the type plus the name plus a suffix, e.g.
   * "com.brivanex.activation.jinterpreter.config:type=Mslv.JNEP.LogManagerMBean-X".
   */
  public static final String JMX_JNEP_MBEAN_NAME        = "Mslv.JNEP.LogManagerMBean-";
  
}
