/*
 * Sets up Log4J from an XML configuration and publishes a JMX log manager, but only when every
 * system property in IConfig.PROPERTIES_TO_CHECK is set and non-empty. init runs that check once
 * and caches the answer in static flags. It then fetches the instance for the given class,
 * configures Log4J from the classpath resource IConfig.LOG4J, and registers a LogJMXAgent under
 * the given name. A missing configuration resource is reported through Diagnostic and skips agent
 * registration; agent failures are only logged at debug level.
 */
package com.brivanex.activation.jinterpreter.config;

import com.brivanex.activation.server.Diagnostic;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.xml.DOMConfigurator;

/** 
 * Provides common, JINTERPRETER specific configuration for Log4J.
 */

public class ConfigLogger {

	private static Log log = LogFactory.getLog(ConfigLogger.class);

	private static boolean b_check_JMX_done = false;

	private static boolean b_JMX_go         = false;

	private LogJMXAgent agent = null;

	private static Map<Class, ConfigLogger> map = Collections.synchronizedMap(new HashMap<Class, ConfigLogger>());

	private ConfigLogger() { }

	/**
	 * Lazily creates one instance per class key; later calls with the same class return the stored
	 * instance.
	 */
	public static ConfigLogger getInstance(Class cls) {
		ConfigLogger lgr = null;
		if (map.containsKey(cls)) {
			lgr = map.get(cls);
		}
		if (lgr == null) {
			lgr = new ConfigLogger();
			map.put(cls, lgr);
		}

		return lgr;
	}

	/**
	 * Registration exceptions are logged at debug level only, so init still completes while agent
	 * holds an object whose MBean may not be registered.
	 */
	protected void initAgent(String name) {
		agent = new LogJMXAgent(name);
		try {
			agent.initialize();
		}
		catch (Exception e) {
			log.debug(e.getMessage(), e);
		}
	}

	protected void initLogger() throws FileNotFoundException {		
		// The leading slash makes this an absolute classpath lookup; a null result becomes
		// FileNotFoundException so init can report it.
		URL cfgURL = getClass().getResource(IConfig.LOG4J);
		if (cfgURL == null) {
			throw new FileNotFoundException(IConfig.LOG4J);
		}
		DOMConfigurator.configure(cfgURL);
	}

	/**
	 * Configures from a file system path when that file exists, otherwise throws
	 * FileNotFoundException naming the path.
	 */
	protected void initLogger(String configFileName) throws FileNotFoundException {
		File f = new File(configFileName);
		if (f != null && f.exists()) {
			DOMConfigurator.configure(configFileName);
		}
		else {
			throw new FileNotFoundException(configFileName);
		}		
	}

	/**
	 * Starts from true and clears b_JMX_go at the first property that is unset or empty, e.g. a
	 * missing port property ends the loop at once; the done flag makes later calls return the
	 * cached answer even if properties change.
	 */
	private static boolean check_JMX_enabled() {
		if (!b_check_JMX_done) {		
			String value = null;
			b_JMX_go = true;
			for (String prop : IConfig.PROPERTIES_TO_CHECK) {
				value = System.getProperty(prop);
				if (value == null || value.length() == 0) {
					b_JMX_go = false;
					Diagnostic.diag(Diagnostic.PROG, 
							null, 
							"Property:"+prop+" Value:"+value+" <- UNACCEPTABLE. Will turn JMX support off!");
					break;
				}
			}
			b_check_JMX_done = true;
		}

		return b_JMX_go;
	}

	public static void init(Class cls, String name) {
		Diagnostic.diag(Diagnostic.PROG, null, "ConfigLogger.init [Class:"+cls.getCanonicalName()+"| Name:"+name);
		if (check_JMX_enabled()) {			
			try {
				ConfigLogger cfglgr = ConfigLogger.getInstance(cls);
				cfglgr.initLogger();
				cfglgr.initAgent(name);
			}
			catch (FileNotFoundException fex) {
				Diagnostic.diag(Diagnostic.PROG, null, fex.getMessage());
				Diagnostic.diag(Diagnostic.PROG, 
						        null, 
						        "Most likely cause - missing or incorrect log4j.xml configuration file");
			}
		}
	}
}
