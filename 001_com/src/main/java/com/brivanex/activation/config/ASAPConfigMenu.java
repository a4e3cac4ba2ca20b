/*
 * Collects the settings for connecting to a WebLogic server and choosing an operation from three
 * sources: command-line flags, properties files and console prompts. The constructor loads
 * ASAPConfiguration.properties and any -F file into one Properties object and keeps flag values in
 * fields. Each getter returns its field when set and otherwise the property with the matching key.
 * checkParameters, called after construction, prompts through getInputStr for whatever required
 * values the getters still report missing, and getDBInfo does the same for one property key.
 * getInputStr keeps one static reader and an end-of-input flag shared by all instances.
 */
package com.brivanex.activation.config;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

class ASAPConfigMenu {

  /** Application type value for adding an application target */
  public static String ADD_APP_TARGET = "addAppTarget";
  /**
   * Property keys spelled as their own values, each used by the getter of the same meaning
   * (getWLS_port reads WLS_PORT); the five schema login keys are not read by any getter here but
   * can be passed to getDBInfo.
   */
  public static String APPL_TYPE = "APPL_TYPE";
  public static String WLS_URL = "WLS_URL";
  public static String WLS_HOST = "WLS_HOST";
  public static String WLS_PORT = "WLS_PORT";
  public static String WLS_SERVER = "WLS_SERVER";
  public static String WLS_USER = "WLS_USER";
  public static String WLS_PASSWORD = "WLS_PASSWORD";
  public static String ENV_ID = "ENV_ID";
  public static String SRPDB_USER = "SRPDB_USER";
  public static String SRPDB_PASSWORD = "SRPDB_PASSWORD";
  public static String SRPDB_SERVER_NAME = "SRPDB_SERVER_NAME";
  public static String ADMDB_USER = "ADMDB_USER";
  public static String ADMDB_PASSWORD = "ADMDB_PASSWORD";
  public static String ADMDB_SERVER_NAME = "ADMDB_SERVER_NAME";
  public static String SARMDB_USER = "SARMDB_USER";
  public static String SARMDB_PASSWORD = "SARMDB_PASSWORD";
  public static String SARMDB_SERVER_NAME = "SARMDB_SERVER_NAME";
  public static String CTRLDB_USER = "CTRLDB_USER";
  public static String CTRLDB_PASSWORD = "CTRLDB_PASSWORD";
  public static String CTRLDB_SERVER_NAME = "CTRLDB_SERVER_NAME";
  public static String NEPDB_USER = "NEPDB_USER";
  public static String NEPDB_PASSWORD = "NEPDB_PASSWORD";
  public static String NEPDB_SERVER_NAME = "NEPDB_SERVER_NAME";
  public static String APPLICATION_NAME = "APPLICATION_NAME";
  public static String RAC_DB_CONN_STR = "RAC_DB_CONN_STR";

  /** Parameter Application type */
  private String ApplType=null;
  /** Parameter WebLogic URL */
  private String WLS_url=null;
  /**
   * Null means the flag was not given, so the getter falls back to the properties file; a flag
   * with no value, such as a bare -H, stores "" and so hides the file's value.
   */
  private String WLS_host=null;
  private String WLS_port=null;
  private String WLS_server=null;
  private String WLS_user =null;
  private String WLS_password=null;
  private String EnvId=null;
  private String applicationName=null;
  private String racDBConnStr=null;
  /**
   * Filled by the constructor; each later load adds keys and overwrites any keys already loaded
   * from earlier files.
   */
  private Properties prop = null;
  /** One reader for all prompts, so that answers read ahead are kept for the next prompt. */
  private static BufferedReader input = null;
  /** Set once standard input has ended; checkParameters then stops asking. */
  private static boolean endOfInput = false;
  
  public ASAPConfigMenu(String[] argv)  {
    prop = new Properties();
    // With arguments, the default file is read first and any failure is silently ignored, then -F
    // files are loaded over it; with no arguments, only the default file is read and failures are
    // reported.
    if (argv.length != 0) {
      int nbrOfArguments = 0;
      // Each token fills at most one slot, so argv.length slots always suffice.
      String[] arguments = new String[argv.length];
      
      try (FileInputStream stream = new FileInputStream("ASAPConfiguration.properties")) {
        prop.load(stream);
      } catch (Exception ex) {}
      
      for (int i=0; i < argv.length; i++ ) {
      	// A token starting with '-' opens an argument, and the next token is joined to it unless
      	// that token also starts with '-'; any other token is skipped. For example {"-N", "7001",
      	// "-Ssrv"} gives "-N7001" and "-Ssrv". A value that itself begins with '-' is therefore
      	// taken as a separate flag.
      	if (argv[i].startsWith("-", 0)) {
          arguments[nbrOfArguments] = new String(argv[i]);
          // Are we at the end of argv?
          if ((i+1) < argv.length) {
            // If next is not new argument read it to value of the
            // previous argument
            if (!argv[i+1].startsWith("-", 0)) {
              // No separator is added, so "-Ax" followed by "y" gives "-Axy" and the value "xy".
              arguments[nbrOfArguments] += argv[i+1];
            }
          }
          ++nbrOfArguments;
      	}
      }
      
      for (int i=0; i < nbrOfArguments; i++) {
        // Application type
        if (arguments[i].startsWith("-A", 0) || 
            arguments[i].startsWith("-a", 0)) {
          ApplType = arguments[i].substring(2);
        }
        // WebLogic URL
        else if (arguments[i].startsWith("-C", 0) ||
                 arguments[i].startsWith("-c", 0) ){
          WLS_url = arguments[i].substring(2);
        }
        // WebLogic host
        else if (arguments[i].startsWith("-H", 0) ||
              arguments[i].startsWith("-h", 0) ){
        	WLS_host = arguments[i].substring(2);
        }
        // WebLogic port
        else if (arguments[i].startsWith("-N", 0) ||
              arguments[i].startsWith("-n", 0) ){
        	WLS_port = arguments[i].substring(2);
        }
        // WebLogic Server name
        else if (arguments[i].startsWith("-S", 0) ||
              arguments[i].startsWith("-s", 0) ){
        	WLS_server = arguments[i].substring(2);
        }
        // WebLogic user
        else if (arguments[i].startsWith("-U", 0) || 
                 arguments[i].startsWith("-u", 0) ) {
          WLS_user = arguments[i].substring(2);
        }
        // WebLogic password
        else if (arguments[i].startsWith("-P", 0) ||
                 arguments[i].startsWith("-p", 0) ){
          WLS_password = arguments[i].substring(2);
        }
        // Enviroment Id
        else if (arguments[i].startsWith("-I", 0) ||
                 arguments[i].startsWith("-i", 0) ){
          EnvId = arguments[i].substring(2);
         }
        // Application name
        else if (arguments[i].startsWith("-D", 0) || 
                arguments[i].startsWith("-d", 0) ) {
        	applicationName = arguments[i].substring(2);
        }
        // Rac Database connection String
         else if (arguments[i].startsWith("-R", 0) || 
                 arguments[i].startsWith("-r", 0) ) {
        	 racDBConnStr = arguments[i].substring(2);
         }
        // Filename to read configuration data
        else if (arguments[i].startsWith("-F", 0) ||
                 arguments[i].startsWith("-f", 0) ) {
          // Files are loaded in command-line order over the default file, but any field set by a
          // flag still wins in the getters, whatever its position on the line.
          String filename = arguments[i].substring(2);
          try (FileInputStream stream = new FileInputStream(filename)) {
            prop.load(stream);
          } catch (FileNotFoundException fe) {
            System.out.println(" Can't find the file : " + filename);
          } catch (IOException ioe) {
            System.out.println(" Exception when reading file :  " + filename);
          }
        } // end of if
      } // end of for
    } 
    else {  // get from property file ASAPConfiguration.properties
      String filename = "ASAPConfiguration.properties";
      try (FileInputStream stream = new FileInputStream(filename)) {
        prop.load(stream);
      } catch (FileNotFoundException fe) {
        System.out.println(" Can't find the file : " + filename);
      } catch (IOException ioe) {
        System.out.println(" Exception when reading file :  " + filename);
      }
    }
  }
 
  /**
   * Each pass prompts for the first missing value, in a fixed order, until all are present. An
   * empty reply is asked for again. "q", in any case, returns false, and so does the end of
   * standard input while a value without a default is missing.
   */
  public boolean checkParameters() throws Exception {
    // Values already present in the properties file count as present, and WLS host, port, server
    // and the RAC string are never prompted for.
    while (true) {
      if ((getApplType() == null) || (getApplType().length() ==0)){
        ApplType = getInputStr(" Please input Application Type" +
                               "(install/uninstall/check), q is exit : ");
        // At end of input getInputStr has returned "", so testing endOfInput here stops the loop
        // instead of prompting forever.
        if (ApplType.equalsIgnoreCase("q") || endOfInput) return false;
      }
      else if ((getWLS_url() == null) || (getWLS_url().length() ==0)){
        WLS_url = getInputStr(" Please input URL of weblogic server " +
                              "is running at, q is exit  : ");
        if (WLS_url.equalsIgnoreCase("q") || endOfInput) return false;
      }
      else if ((getWLS_user() == null) || (getWLS_user().length() ==0)){
         WLS_user = getInputStr(" Please input user name for weblogic " +
                                "server(default:system),q is exit   : ");
         // An empty reply, including end of input, becomes "system", so this step needs no
         // endOfInput test and the loop moves on.
         if (WLS_user.length() ==0) {
           WLS_user = "system";
         }
         if (WLS_user.equalsIgnoreCase("q")) return false;        
      }
      else if ((getWLS_password() == null) || (getWLS_password().length() ==0)){
        WLS_password = getInputStr(" Please input password for weblogic " +
                                   "server, q is exit  : ");
        if (WLS_password.equalsIgnoreCase("q") || endOfInput) return false;        
      }
      else if ((getEnvId() == null) || (getEnvId().length() == 0 )) {
        EnvId = getInputStr(" Please input Env ID , q is exit: ");
        if (EnvId.equalsIgnoreCase("q") || endOfInput) return false;        
      }
      else if (getApplType().equals(ADD_APP_TARGET)){
    	if ((getApplicationName() == null) || (getApplicationName().length() == 0 )){
	    	System.out.println("Missing parameter 'applName' for " + ADD_APP_TARGET + " operation.");
	    	return false;
    	}
    	else 
    		return true;
      }
      else{
        // Any other non-empty type is accepted as given, including words other than install,
        // uninstall or check.
        return true;
      }
    }
  } // end check param

  /**
   * Static function for joining array of Strings to single string
   * @param serverNames Array which will be joined
   * @return String which contains joined array 
   */
  public static String joinServerNames(String[] serverNames) {
    // Each name is followed by three spaces, the last one included, so {"a", "b"} gives "a   b
    // "; a null element appears as the text null.
    if (serverNames != null && serverNames.length > 0) {
      String servers = "";
      for (int i=0; i< serverNames.length; i++) {
        servers = servers + serverNames[i] + "   ";
      }
      return servers;
    }
    else {
      return "";
    }
  }

  
  
  /**
   * Reads one line of System.in, trimmed. Returns "" on an empty line and at the end of input, and
   * never null.
   */
  public static String getInputStr(String promption) throws Exception
  {
    System.out.println(promption);
    // Created on first use and kept static, so every prompt shares one buffer and lines already
    // read ahead from piped input are not lost between calls.
    if (input == null) input = new BufferedReader(new InputStreamReader(System.in));
    String strbuf = input.readLine();
    if (strbuf == null) {
      // Nothing resets this flag, so once input has ended every later call sees the end again and
      // returns "".
      endOfInput = true;
      return "";
    }
    return strbuf.trim(); 
  }
  
  public String getApplType(){
    // A non-null field wins even when empty; every getter below follows the same rule.
    if (ApplType != null) return ApplType;
    else {
      return prop.getProperty(APPL_TYPE);
    }
  }

  public String getWLS_url(){
    if (WLS_url != null) return WLS_url;
    else {
      return prop.getProperty(WLS_URL);
    }
  }
  
  public String getWLS_host(){
	    if (WLS_host != null) return WLS_host;
	    else {
	      return prop.getProperty(WLS_HOST);
	    }
	  }
  public String getWLS_port(){
	    if (WLS_port != null) return WLS_port;
	    else {
	      return prop.getProperty(WLS_PORT);
	    }
	 }
  public String getWLS_server(){
	   if (WLS_server != null) return WLS_server;
	   else {
	     return prop.getProperty(WLS_SERVER);
	   }
	}
  public String getWLS_user(){
    if (WLS_user != null) return WLS_user;
    else {
      return prop.getProperty(WLS_USER);
    }
  }
  
  public String getWLS_password(){
    if (WLS_password != null) return WLS_password;
    else {
      return prop.getProperty(WLS_PASSWORD);
    }
  }
  
  public String getEnvId(){
    if (EnvId != null) return EnvId;
    else {
      return prop.getProperty(ENV_ID);
    }
  }
  
  public String getApplicationName(){
	    if (applicationName != null) return applicationName;
	    else {
	      return prop.getProperty(APPLICATION_NAME);
	    }
  }
  
  public String getRacDBConnStr(){
	    if (racDBConnStr != null) return racDBConnStr;
	    else {
	      return prop.getProperty(RAC_DB_CONN_STR);
	    }
  }
  
  public String getDBInfo(String key, String promption) throws Exception {
    // Only the properties file is consulted, never a flag field; a key with a non-empty value is
    // returned without prompting.
    if ((prop.getProperty(key) != null) && (prop.getProperty(key).length() != 0)) {
      return prop.getProperty(key);
    }
    else {
      String reply = null;
      // getInputStr returns "" rather than null, so the first reply is returned even when empty,
      // unlike checkParameters, which asks again.
      do {
        reply = getInputStr(promption);
      } 
      while (reply == null);         
      return reply;
    }
  }
    
}
