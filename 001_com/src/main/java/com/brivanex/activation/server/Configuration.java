/*
 * Holds name-value settings read once, when the class loads, from ASAP.cfg in the ASAP_CFG
 * directory (default "."). Reading first copies shell environment variables into system
 * properties, then parses the file: blank and '#' lines are skipped, "[slice]" headers limit the
 * following pairs to matching servers, and "$NAME" values are replaced by system properties.
 * Getters read the shared map under the object lock, and setParamValue changes it only in memory.
 * toString prints the run's settings sorted by name.
 */
package com.brivanex.activation.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class Configuration 
{
	/**
	 * Written by the parser and by setParamValue; read by every getter.
	 */
	private HashMap f_namevalues = new HashMap();
	/**
	 * Built during class initialization, so the file is read the first time any member of
	 * Configuration is used.
	 */
	private static Configuration config = new Configuration();
	private static boolean environmentLoaded = false;
	
	/**
	 * Returns the configuration read from the file ASAP.cfg.
	 */
	public static Configuration getConfig() {
		return config;
	}
	
	/**
	 * Read the configuration file into namevalues hashmap
	 */
	private synchronized void readConfiguration() {
		loadEnvProperties();
		String cfgdir = getEnvironmentValue("ASAP_CFG", ".");
		String slash = System.getProperty("file.separator");
		File asapCfg = new File(cfgdir + slash + "ASAP.cfg");
		String serverName = getEnvironmentValue("SERVER_NAME", "anonymous");
		// Drops the first character of the server name; the default "anonymous" becomes
		// "nonymous".
		String NEPServerName = serverName.substring(1,serverName.length());
		BufferedReader rdr;
		try {
			rdr = new BufferedReader(new FileReader(asapCfg));
		} catch (FileNotFoundException ex) {
			Diagnostic.diag(Diagnosis.PROG, this, "ASAP.cfg not found. Configuration empty");
			return;
		}
		String line;
		String currentSlice = null;
		try {
			while ( (line = rdr.readLine()) != null ) {
				line = line.trim();
				if ( line.length() == 0 )
					continue;
				if ( line.charAt(0) == '#' )
					continue;
				int i;
				if ( (i = line.indexOf('#')) != -1 ) { // cut off EOL comment
					line = line.substring(0, i);
				}
				// "[SL]" sets currentSlice to "SL"; later pairs are kept only if the trimmed
				// server name starts with "SL", while pairs before any header apply to every
				// server.
				if ( line.charAt(0) == '[' ) {
					// This line contains a slice name - isolate it
					currentSlice = line.substring(1, line.length()-1);
				} else if ( line.indexOf('=') != -1 ) {
					// This line contain an '=' or ' ' separated name value pair
					if ( currentSlice != null && 
					     !NEPServerName.startsWith(currentSlice) ) {
						continue;
					}
					// Splits on space, tab and '=', so "TIMEOUT = 30" gives TIMEOUT and 30; any
					// further tokens are ignored, so "A=b c" stores "b".
					StringTokenizer tok = new StringTokenizer(line, " \t=");
					if ( tok.countTokens() >= 2 ) {
						String name = tok.nextToken();
						String value = tok.nextToken();
						name = name.trim();
						value = value.trim();
						// "$HOME" becomes the HOME system property, or stays "$HOME" if no such
						// property is set.
						if ( value.charAt(0) == '$' ) {
							value = System.getProperty(value.substring(1, value.length()), value);
						}
						// A name that appears again overwrites the earlier value.
						f_namevalues.put(name, value);
					}
				}
			}
		} catch (IOException ex) {
		}
	}
	/**
	 * Hidden constructor
	 */
	private Configuration() {
		readConfiguration();
	}
	/**
	 * Get the configuration parameter named by the supplied string.
	 */
	public synchronized String getParamValue(String paramName) {
		return (String)f_namevalues.get(paramName);
	}
	/**
	 * Get the configuration parameter named by the supplied string.
	 */
	public synchronized String getParamValue(String paramName, String defaultValue) {
		String val = (String)f_namevalues.get(paramName);	
		if (val == null) { 
			Diagnostic.diag(Diagnosis.LOW, this, "Config param " + paramName + " defaulted to " + defaultValue);
			return defaultValue; 
		}
		Diagnostic.diag(Diagnosis.LOW, this, "Config param " + paramName + " is " + val);
		return val;
	}
	/**
	 * Set the configuration parameter named by the supplied string. Note that the
	 * configuration will be volatile, that is, forgotten when the run ends.
	 */
	public synchronized void setParamValue(String paramName, String value) {
		Diagnostic.diag(Diagnosis.SANE, this, "Setting parameter '" + paramName + "' to '" + value + "'");
		f_namevalues.put(paramName, value);
	}
	/**
	 * Dump the configuration as a string
	 */
	public String toString() {
		String str = "-------------------------------------------------------------------------\n";
		str += System.getProperty("SERVER_NAME", "") + " CONFIGURATION ON " + (new Date()).toString() + "\n";
		str += "RELEASE                        : " + ASCAppl.version() + "\n";
		str += "PLATFORM                       : " + System.getProperty("os.name") + "/" + System.getProperty("os.arch") + "/" + System.getProperty("os.version") + "\n";
		str += "ASAP_CFG                       : " + System.getProperty("ASAP_CFG", ".") + "\n";
		str += "MAIN_CLASS                     : " + System.getProperty("MAIN_CLASS", ".") + "\n";
		str += "LOG_LEVEL                      : " + System.getProperty("LOG_LEVEL", ".") + "\n";
		str += "CLASSPATH                      : ";
		String cp = System.getProperty("java.class.path");
		boolean first = true;
		// The class path is split on ':' only, one entry per printed line.
		StringTokenizer tok = new StringTokenizer(cp, ":");
		while ( tok.hasMoreTokens() ) {
			if ( !first ) {
				str += "                                 ";
			}
			str += tok.nextToken() + "\n";
			first = false;
		}
		if ( first )
			str += "<<empty>>\n";
		str += "-------------------------------------------------------------------------\n";
		// The TreeMap gives keys in sorted order; each key is padded to 30 characters so the
		// values line up.
		TreeMap temp_sorted_map = new TreeMap(f_namevalues);
		Iterator i = temp_sorted_map.keySet().iterator();
		while ( i.hasNext() ) {
			String key = (String)i.next();
			String val = (String)f_namevalues.get(key);
			while ( key.length() < 30 )
				key += " ";
			str += key + " : " + val + "\n";
		}
		str += "-------------------------------------------------------------------------";
		return str;
	}
	/**
	 * Get the integer configuration parameter named by the supplied string.
	 */
	public int getIntParam(String paramName, int defaultValue) {
		return getParamValueAsInt(paramName, defaultValue);
	}
	/**
	 * Get the integer configuration parameter named by the supplied string.
	 */
	public int getParamValueAsInt(String paramName, int defaultValue) {
		Diagnostic.diag(Diagnosis.LOW, null, "Reading integer config par " + paramName);
		String val = getParamValue(paramName);						
		try {
			// A missing or non-numeric value gives the default; "abc" returns defaultValue.
			return val == null ? defaultValue : Integer.parseInt(val);
		}catch(NumberFormatException ex) {
			return defaultValue;
		}
	}
	/**
	 * Get the boolean configuration parameter named by the supplied string.
	 */
	public boolean getParamValueAsBoolean(String paramName, boolean defaultValue) {
		// Any positive integer is true and zero or a negative number is false; a non-numeric value
		// such as "true" falls back to defaultValue.
		int value = getParamValueAsInt(paramName, defaultValue ? 1 : 0);
		return value > 0;
	}
	/**
	 * Get the named environment value from the environment
	 */
	public String getEnvironmentValue(String environmentName, String defaultValue) {
		return System.getProperty(environmentName, defaultValue);
	}
	/**
	 * Get the named environment value from the environment
	 */
	public int getEnvironmentValueAsInt(String environmentName, int defaultValue) {
		// Reads a system property, not the file, and returns the default if the property is
		// missing or not a number.
		return Integer.getInteger(environmentName, defaultValue).intValue();
	}
	/**
	 * Load shell environment variables into system environment
	 */
	static synchronized void loadEnvProperties() {
		// environmentLoaded is set only after a successful load, so a failed attempt is tried
		// again on the next call.
		if ( environmentLoaded )
			return;
		String[] command = new String[3];
		String osName = System.getProperty("os.name");
		// For any other OS name the first two command slots stay null, exec fails, the error is
		// logged and nothing is loaded.
		if ( osName.equals("SunOS") || 
		     osName.equals("HP-UX")  ||
		     osName.equals("Linux")  ) {
			command[0] = "csh";
			command[1] = "-c";
			command[2] = "env > ";
		}
		else if ( osName.equals("Windows NT") ) {
			command[0] = "cmd.exe";
			command[1] = "/c";
			command[2] = "set > ";
		}
		else if ( osName.equals("AIX") ) {
			command[0] = "ksh";
			command[1] = "-c"; // ksh also supports -c
			command[2] = "env > ";
		}
		// The dump file goes in the working directory and is deleted in the finally block whether
		// or not loading worked.
		String envFile = System.getProperty("user.dir") + System.getProperty("file.separator") + ".env";
		command[2] += envFile;
		Properties prop = new Properties();
		try {
			Process p = Runtime.getRuntime().exec(command);
			// Waits for the shell to finish so the file is complete before it is read.
			p.waitFor();
			InputStream is = new FileInputStream(envFile);
			prop.load(is);
			is.close();
		} catch (Exception ex) {
			Diagnostic.diag(Diagnosis.LOW, null, "Error when attempting to load environment variables: " + ex);
			return;
		} finally {
			File file = new File(envFile);
			file.delete();
		}
		Map.Entry e = null;
		Iterator i = prop.entrySet().iterator();
		while ( i.hasNext() ) {
			e = (Map.Entry)i.next();
			// Entries with empty keys are skipped; any other entry replaces a system property of
			// the same name, including ones main set earlier.
			if ( e.getKey() != null && !e.getKey().equals("") ) {				
				System.setProperty((String)e.getKey(), (String)e.getValue());
			}
		}
		environmentLoaded = true;
	}
}
