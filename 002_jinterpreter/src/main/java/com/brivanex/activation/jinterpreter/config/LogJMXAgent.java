/*
 * Registers a LogManagerImpl MBean with the platform MBean server under an ObjectName built from
 * IConfig's type prefix, its MBean name prefix and the suffix given to the constructor, and
 * unregisters it on stop or finalization. Unregistering acts only after registerMBean has set both
 * the server and name fields, so stop before initialize does nothing.
 */
package com.brivanex.activation.jinterpreter.config;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Registers the log manager MBean with the platform MBean server.
 */

public class LogJMXAgent {
	
	ObjectName onMBean   = null;
	MBeanServer mbs      = null;
	public static Log log       = LogFactory.getLog(LogJMXAgent.class);
	
	private String suffixName = null;
	
	public LogJMXAgent(String name) {
	  suffixName = name;
	}
	
	public void initialize() throws Exception {
					
		log.debug("Initializing...");		
		registerMBean(IConfig.JMX_JNEP_MBEAN_NAME+suffixName);
	}
	
	public void stop() throws Exception {
		log.debug("Stopping...");
		unregisterMBean();
	}
	
	protected void registerMBean(String beanName) throws Exception {
		log.debug("Registering...");
	
		try {
			LogManagerMBean mbean = new LogManagerImpl();
			// A malformed name throws here and, like a registration failure, is logged and
			// rethrown to the caller.
			onMBean = new ObjectName(IConfig.JMX_JNEP_MBEAN_TYPE+beanName);
			log.debug("MBean to register:"+onMBean.getCanonicalName());
			log.debug("Getting platform MBean server...");
			mbs = ManagementFactory.getPlatformMBeanServer();
			log.debug("Registering with MBean server...");
			mbs.registerMBean(mbean, onMBean);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}
	
	protected void unregisterMBean() throws Exception {
		log.debug("Unregistering...");
		if (mbs != null && onMBean != null) {
			log.debug("Unregistering MBean:"+onMBean.getCanonicalName());
			mbs.unregisterMBean(onMBean);
			// Clearing both fields makes a second stop or the later finalize call a no-op.
			onMBean = null;
			mbs = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		log.debug("Finilizing...");
		unregisterMBean();
	}
	
		
	
}
