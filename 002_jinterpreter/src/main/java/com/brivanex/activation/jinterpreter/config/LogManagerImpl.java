/*
 * Exposes Log4J logger control as a standard MBean: attaching and detaching socket appenders for a
 * named logger, and setting a logger's level. Appenders are tracked in a static table keyed by
 * "name:host:port" and shared by all instances, so an appender added through one MBean can be
 * removed through another. Loggers are looked up with LogManager.exists, so only loggers that
 * already exist are affected.
 */
package com.brivanex.activation.jinterpreter.config;

import java.util.Hashtable;
import java.util.Map;

import javax.management.MBeanException;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;

/** 
 * Implements MBean interface.
 */

public class LogManagerImpl extends StandardMBean implements LogManagerMBean {
	
  private static Log log = LogFactory.getLog(LogManagerImpl.class);
	
	public static String OBJNAME = "MSLV_LOG_MANAGER";
		
	private static Map<String, Appender> table = new Hashtable<String, Appender>();
	
	public LogManagerImpl() throws NotCompliantMBeanException
	{
		super(LogManagerMBean.class);
	}
	
	public void addSocketAppender(String name, String host, int port) 
	throws MBeanException {
		
		log.debug("Adding socket appender for "+name+" Host:"+host+" Por:"+port);
		// This local Logger shadows the static Log field, which is therefore reached as
		// LogManagerImpl.log; the final debug call in this method writes to the target logger
		// itself.
		Logger log = LogManager.exists(name);
		if (log == null) {
			LogManagerImpl.log.error("No logger exists for name:"+name);
			throw new MBeanException(new Exception("No logger defined for name:"+name));
		}
		
		
		Appender sa = new SocketAppender(host, port);	
		log.addAppender(sa);
		// Adding the same name, host and port again replaces the table entry, and the previous
		// appender is detached and closed, so two adds for app:localhost:4560 leave one attached
		// appender.
		Appender old = table.put(name+":"+host+":"+port, sa);
		if (old != null) {
			log.removeAppender(old);
			old.close();
		}
		log.debug("Succefully added an appender!");
	}
	
	public void removeSocketAppender(String name, String host, int port) 
	throws MBeanException {
		
		log.debug("Removing a socket appender for "+name);
		
		// An unknown key is ignored without error and the success message is still logged.
		Appender sa = table.get(name+":"+host+":"+port);
		
		if (sa != null) {		
				Logger log = LogManager.exists(name);
				if (log == null) {
					throw new MBeanException(new Exception("No logger defined for name:"+name));
				}
				log.removeAppender(sa);
				sa.close();
				table.remove(name+":"+host+":"+port);
		}
		log.debug("Successfully removed an appender!");
	}
	
	public void setLogLevel(String name, int level) 
	throws MBeanException {
		
		log.debug("Setting log level for "+name+" to level "+level);
		
		Logger log = LogManager.exists(name);
		if (log != null) {
			// Level.toLevel maps the integer to a Log4J level, falling back to DEBUG for
			// unrecognised values; a logger that does not exist is skipped silently.
			log.setLevel(Level.toLevel(level));
		}
		LogManagerImpl.log.debug("Successfully changed log level!");
	}
	
	
}
