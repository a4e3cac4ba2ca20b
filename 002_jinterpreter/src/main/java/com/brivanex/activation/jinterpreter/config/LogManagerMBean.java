package com.brivanex.activation.jinterpreter.config;

import javax.management.MBeanException;

/** 
  * Provides addSocketAppender, removeSocketAppender and setLogLevel operations via MBean interface
  */
public interface LogManagerMBean {

	/**
	 * Operations exposed through JMX. name is a log4j logger name.
	 */
	public void addSocketAppender(String name, String host, int port) throws MBeanException;
	public void removeSocketAppender(String name, String host, int port) throws MBeanException;
	public void setLogLevel(String name, int level) throws MBeanException;
	
}
