/*
 * Supplies environment variables to the rest of the package as a Properties table held in a static
 * field, with RDBMS_TYPE and DSQUERY copied out. Each accessor loads the table on first use by
 * having a shell write the process environment to a temporary file in the working directory, then
 * reading that file and deleting it. initializeWith instead fills the table from an XML file of
 * property elements, each with name and value children. The OS tests compare os.name against fixed
 * names.
 */
package com.brivanex.activation.info;

import com.brivanex.activation.util.asapProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnvProperties {

  /**
   * Volatile and assigned last in loadEnvProperties, so a thread that sees it non-null also sees
   * _dbtype and _dsquery set with it.
   */
  private static volatile Properties _prop;
  private static String _dbtype, _dsquery;

  /**
   * Clears the shared table, so the next accessor reloads it.
   */
  public EnvProperties() {
    _prop = null;
  }

  private synchronized static void loadEnvProperties() {
    // Rechecked under the lock because accessors test _prop without it, and two threads can both
    // find it null.
    if (_prop != null) return;
    String [] command = new String[3];

    String osName = System.getProperty("os.name");
    // This list differs from isUnix and isWindows: AIX and Windows XP are handled here although
    // isUnix and isWindows return false for them.
    if (osName.equals("SunOS") ||
        osName.equals("HP-UX") ||
	osName.equals("Linux")) {
      command[0] = "csh";
      command[1] = "-c";
      command[2] = "env > ";
    }
    else if (osName.equals("Windows NT") ||
             osName.equals("Windows XP")) {
      command[0] = "cmd.exe";
      command[1] = "/c";
      command[2] = "set > ";
    } else if (osName.equals("AIX")) {
       command[0] = "ksh";
       command[1] = "-c";
       command[2] = "env > ";
    } else {
      System.out.println(
	"Fail to get environment in this unknown platform."
			 );
      System.exit(1);
    }

    // For example, user.dir /opt/app and user.name asap give /opt/app/env_file.asap on Unix.
    String envFile = System.getProperty("user.dir") + 
      System.getProperty("file.separator") + 
      "env_file." + System.getProperty("user.name");
    
    // The file path becomes part of the command string the shell parses, not a separate argument,
    // so it is quoted.
    command[2] += "\"" + envFile + "\"";
    
    Properties prop = new Properties();
    try {
      Process p = Runtime.getRuntime().exec(command);
      // Waiting lets the shell finish writing the file before it is read.
      p.waitFor();
      InputStream is = new FileInputStream(envFile);
      
      // Windows set output goes through asapProperties, and env output on other platforms through
      // Properties.load.
      if (osName.equals("Windows NT") ||
          osName.equals("Windows XP")) {
        asapProperties _asapPpt = new asapProperties();
	_asapPpt.load(is);
	prop = _asapPpt.toProperties();
      } else 
	prop.load(is);

      is.close();
    } catch (Exception ex) {
      System.out.println("Exception when loading EnvProperties.");
      System.exit(1);
    } finally {
      // delete the tmp env file 
      File file = new File(envFile);
      file.delete();    
    }
    
    _dbtype = prop.getProperty("RDBMS_TYPE");
    _dsquery = prop.getProperty("DSQUERY");
    _prop = prop;
  }

  private static Document fileToDom(String fileName)
    throws Exception {

    DocumentBuilderFactory docFactory =
      DocumentBuilderFactory.newInstance();

    docFactory.setValidating(true);
    docFactory.setNamespaceAware(true);
    // keep external general entities from being resolved
    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);

    Document tmpDoc = null;

    DocumentBuilder docBuilder = 
      docFactory.newDocumentBuilder();
    tmpDoc = docBuilder.parse(fileName);

    return tmpDoc;
  }

  // Assume only one piece of text under <MyTag>
  private static String getText(Element propNode, String tag) {
    // Takes the first descendant with the tag, prefixed like the property element, and returns its
    // first child's text trimmed, so <value> ORACLE </value> gives ORACLE; it returns null when
    // the element is missing or does not start with text.
    String tagNS = propNode.getPrefix();
    if (tagNS != null)
      tagNS = tagNS.concat(':' + tag);
    else
      tagNS = tag;

    Node node = propNode.getElementsByTagName(tagNS).item(0);
    String text = null;

    if (node != null && node.hasChildNodes() && 
	node.getFirstChild().getNodeType() == Node.TEXT_NODE &&
	node.getFirstChild().getNodeValue() != null)
      text = node.getFirstChild().getNodeValue().trim();

    return text;
  }

  private static void loadEnvProperties(Document doc) {
    //get the root node's name space prefix
    String tagNS = doc.getDocumentElement().getPrefix();

    if (tagNS != null)
      tagNS = tagNS.concat(":property");
    else
      tagNS = "property";

    NodeList envList = doc.getElementsByTagName(tagNS);

    if (envList != null) {
      String envKey, envValue;
      int listCount = envList.getLength();

      // A new table replaces any loaded one, so properties read from the environment are dropped;
      // entries missing a name or value are skipped, and a later duplicate name overwrites an
      // earlier one.
      _prop = new Properties();
      for (int i = 0; i < listCount; i++) {
	envKey = getText( (Element) envList.item(i), "name");
	envValue = getText( (Element) envList.item(i), "value");
	if (envKey != null && envValue != null)
	  _prop.setProperty(envKey, envValue);

	// Set on every iteration, so after the loop they hold the final values; with no property
	// elements they keep their previous values.
	_dbtype = _prop.getProperty("RDBMS_TYPE");
	_dsquery = _prop.getProperty("DSQUERY");
      }
    }
  }

  public static Enumeration propertyNames() {

    if (_prop != null)
      return _prop.propertyNames();

    return null;
  }

  public static void initializeWith(String envFileName) throws Exception {
    Document envDoc = fileToDom(envFileName);
    loadEnvProperties(envDoc);
  }

  /**
   * Each accessor loads the environment table on first use, so the first call can start a shell or
   * end the process.
   */
  public static String getProperty(String key) {
    if (_prop == null)
      loadEnvProperties();

    return _prop.getProperty(key);
  }

  public static String getProperty(String key, 
            String defaultValue) {
    if (_prop == null)
      loadEnvProperties();

    return _prop.getProperty(key, defaultValue);
  }

  public static Object setProperty(String key, 
            String value) {
    if (_prop == null)
      loadEnvProperties();

    return _prop.setProperty(key, value);
  }

  public static boolean isUnix() {
    String osName = System.getProperty("os.name");
    if (osName.equals("SunOS") ||
        osName.equals("HP-UX") ||
	osName.equals("Linux")) 
      return true;
    return false;
  }

  public static boolean isWindows() {
    String osName = System.getProperty("os.name");
    if (osName.equals("Windows NT"))
      return true;
    return false;
  }

  public static String dbType() {
    if (_prop == null)
      loadEnvProperties();
    return _dbtype;
  }

  public static String dsQuery() {
    if (_prop == null)
      loadEnvProperties();
    return _dsquery;
  }

  public static boolean usingOracle() {
    if (_prop == null)
      loadEnvProperties();
    // _dbtype is null when RDBMS_TYPE is absent, and then usingOracle and usingSybase throw
    // NullPointerException.
    return _dbtype.equals("ORACLE");
  }

  public static boolean usingSybase() {
    if (_prop == null)
      loadEnvProperties();
    return _dbtype.equals("SYBASE");
  }

  public static boolean isPropertiesReady() {
    return (_prop != null);
  }

  private static void log(String message) {
    System.out.println(message);
  }
    
  public static void main(String[] args) throws Exception {

    log("\nBeginning environment property session...\n");
    if (!EnvProperties.isUnix()) {
      log("This is not a Unix environment. Nothing is printed.");
      System.exit(0);
    }
    
    log("Current Directory: " + EnvProperties.getProperty("PWD"));
    log("Unix Shell: " + EnvProperties.getProperty("SHELL"));

    String avail = "not ready.";
    // Reports ready here because the getProperty calls above have already loaded the table.
    if (EnvProperties.isPropertiesReady())
      avail = "ready to reference.";
    log("EnvProperties is " + avail);

    avail = "not ready.";
    if (EnvProperties.isPropertiesReady())
      avail = "ready to reference.";
    log("EnvProperties is " + avail);

    String str = "Next, a few [" + EnvProperties.getProperty("PLATFORM");
    str += "] environment variables are printed.";
    log(str);

    String ctrl_user = EnvProperties.getProperty("CTRL_USER", "abc");
    log("Control User = " + ctrl_user);

    log("HOME = " + EnvProperties.getProperty("HOME"));
    log("RDBMS_TYPE = " + EnvProperties.dbType());

    Properties prop2 = new Properties();
    log("HOST = " + prop2.getProperty("HOST"));

    log("\nEnd environment property session...\n");
  }
}
