/*
 * Holds, in static fields shared by the whole process, the database user names for several servers
 * and their passwords. init clears every field, stores the control-database login and reads each
 * user name from EnvProperties. It then logs into the control database, with host and port from
 * DatabaseHostInfo and the service from DSQUERY, and reads name/value rows from tbl_classA_secu,
 * giving each row's value to whichever user name it matches. The getters return null until init or
 * refreshPasswords has filled them, and the setters change only user names, which the next
 * refreshPasswords then matches against.
 */
package com.brivanex.activation.info;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class AsapSecurityInfo {

  private static String ctrl_user_in, ctrl_pass_in;
  private static String ctrl_user, sarm_user, srp_user,
    nep_user, adm_user, neim_user, aims_user; 
  private static String ctrl_password, sarm_password, srp_password,
    nep_password, adm_password, neim_password, aims_password; 


  /**
   * Clears only the shared ctrl_user, which makes the next getPasswords re-read all user names
   * from the environment.
   */
  public AsapSecurityInfo() {
    ctrl_user = null;
  }

  public synchronized static boolean init(String user, String pass) {

    // Reset first so no value from an earlier init survives if a name or row is missing this time.
    ctrl_user_in = ctrl_pass_in = 
      ctrl_user = sarm_user = srp_user =
      nep_user = adm_user = neim_user = aims_user = null;
    ctrl_password = sarm_password = srp_password =
      nep_password = adm_password = neim_password = aims_password = null;

    ctrl_user_in = user;
    ctrl_pass_in = pass;
    getUsers();
    return getPasswords();
  }

  public static boolean init(String pass) {
    return init(EnvProperties.getProperty("CTRL_USER"), pass);
  }

  public static String ctrl_user() { return ctrl_user; }
  public static String sarm_user() { return sarm_user; }
  public static String srp_user() { return srp_user; } 
  public static String nep_user() { return nep_user; } 
  public static String adm_user() { return adm_user; }
  public static String neim_user() { return neim_user; }
  public static String aims_user() { return aims_user; } 
  public static String ctrl_password() { return ctrl_password; }
  public static String sarm_password() { return sarm_password; }
  public static String srp_password() { return srp_password; }
  public static String nep_password() { return nep_password; }
  public static String adm_password() { return adm_password; }
  public static String neim_password() { return neim_password; }
  public static String aims_password() { return aims_password; }

  public static void ctrl_user(String user) { ctrl_user = user; }
  public static void sarm_user(String user) { sarm_user = user; }
  public static void srp_user(String user) { srp_user = user; }
  public static void nep_user(String user) { nep_user = user; }
  public static void adm_user(String user) { adm_user = user; }
  public static void neim_user(String user) { neim_user = user; }
  public static void aims_user(String user) { aims_user = user; }

  /**
   * Re-reads passwords with the stored login; fields are not cleared first, so a user whose row is
   * gone keeps its previous password.
   */
  public static boolean refreshPasswords() {
    return getPasswords();
  }

  /**
   * encrypt and decrypt both return their input as given, and null for null.
   */
  public static String encrypt(String text) {
    if (text == null) return null;
    return text;
  }

  public static String decrypt(String text) {
    if (text == null) return null;
    return text;
  }

  // private method implementations

  private synchronized static void getUsers() {

    ctrl_user = EnvProperties.getProperty("CTRL_USER");
    sarm_user = EnvProperties.getProperty("SARM_USER");
    srp_user = EnvProperties.getProperty("SRP_USER");
    nep_user = EnvProperties.getProperty("NEP_USER");
    adm_user = EnvProperties.getProperty("ADM_USER");
    neim_user = EnvProperties.getProperty("NEIM_USER");
    aims_user = EnvProperties.getProperty("AIMS_USER");
    // With no AIMS_USER set, the AIMS user is the ADM user; getPasswords does the same for the
    // password.
    if (aims_user == null) aims_user = adm_user;

    // Outside the recognised Unix names, a missing CTRL_USER falls back to the login user passed
    // to init.
    if (!EnvProperties.isUnix() && ctrl_user == null)
      ctrl_user = ctrl_user_in;
  }

  private synchronized static boolean getPasswords() {

    if (ctrl_user == null) {
      getUsers();
    }

    String dsquery = EnvProperties.getProperty("DSQUERY");
    String host = DatabaseHostInfo.dbHost();
    String port = DatabaseHostInfo.dbPort();

    // When init was never called the login uses the CTRL_USER name, with a null password unless
    // one was stored.
    if (ctrl_user_in == null) ctrl_user_in = ctrl_user;

    try {
      OpenDatabaseConnection aConnect =
	new OpenDatabaseConnection(host, port,
				   ctrl_user_in, ctrl_pass_in, 
				   dsquery);

      aConnect.connect();

      Connection conn = null;
      conn = aConnect.getConnection();

      // This covers a non-Oracle RDBMS_TYPE, where connect opens nothing and throws nothing.
      if (conn == null) {
	log("Could not establish connection to control database");
	return false;
      }

      Statement stmt = null;
      stmt = conn.createStatement();

      ResultSet rset = stmt.executeQuery("Select name,value from tbl_classA_secu");
      while (rset.next() != false) {

	String aUser = rset.getString(1);

	// The chain stops at the first match, so if two roles share a user name only the earlier role
	// in this order gets the password; for example, with SARM_USER and SRP_USER both set to the
	// same name, srp_password stays null. A null name column throws here and the whole call
	// returns false.
	if (aUser.equals(ctrl_user)) 
	  ctrl_password = decrypt(rset.getString(2));
	else if (aUser.equals(sarm_user))
	  sarm_password = decrypt(rset.getString(2));
	else if (aUser.equals(srp_user))
	  srp_password = decrypt(rset.getString(2));
	else if (aUser.equals(nep_user))
	  nep_password = decrypt(rset.getString(2));
	else if (aUser.equals(adm_user))
	  adm_password = decrypt(rset.getString(2));
	else if (aUser.equals(neim_user))
	  neim_password = decrypt(rset.getString(2));
	else if (aUser.equals(aims_user))
	  aims_password = decrypt(rset.getString(2));
      }

      if (aims_password == null) 
	aims_password = adm_password;

      aConnect.close();

      return true;

    }	catch (Exception e)	{
      // Any failure, from connect or from the query, ends here and reports false.
      log("There was an exception while test connection database.");
      log("This indicates that there was a problem communicating with the server: " + e);
      return false;
    }
  }

  private static void log(String message) {
    System.out.println(message);
  }

  // main entry
  public static void main ( String [] args )
    throws Exception {

    log("\nBeginning AsapSecurityInfo session...\n");
    String ctrl_pw = null;

    // Without an argument the CTRL_USER value is passed as the password.
    if (args.length > 0)
      ctrl_pw = args[0];
    else
      ctrl_pw = EnvProperties.getProperty("CTRL_USER");

    try {

      if (!init(ctrl_pw)) {
	log("Failed in calling AsapSecurityInfo init().");
	System.exit(1);
      }
    } catch (Exception ex) {
      log("Exception in calling AsapSecurityInfo init().");
      System.exit(1);
    }

    log("Svr\tUser\t\tPswd");
    log("====\t=====\t\t=====");
    log("CTRL:\t" + ctrl_user() + ",\t" + ctrl_password());
    log("SARM:\t" + sarm_user() + ",\t" + sarm_password());
    log("SRP:\t" + srp_user() + ",\t" + srp_password());
    log("NEP:\t" + nep_user() + ",\t" + nep_password());
    log("ADM:\t" + adm_user() + ",\t" + adm_password());
    log("NEIM:\t" + neim_user() + ",\t" + neim_password());
    log("AIMS:\t" + aims_user() + ",\t" + aims_password()); 

    log("\nEnd AsapSecurityInfo session...\n");

  }
}
