package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.Diagnostic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
	* A base class for all NE access interpreters
	*/

public abstract class NEConnection
{
	
		/**
	  * get the name associated with this object.
		*/
public String getNE()
{
	return f_mcli;
}

		/**
	  * get the device name for this object.
		*/
public String getDevice()
{
	return f_device;
}
private boolean connected;

		/**
		 *This method reports the state of the connection.
		 *@return true if the program was connected to the port, false if not.
		 */
public boolean isConnected()
{
	return connected;
}


		/**
		 *This method sets the state of the connection.
		 */
protected void setConnected(boolean conn)
{
	connected = conn;
}

public NEConnection()
{
	connected = false;
}


private String f_mcli;
private String f_device;
private Properties params;
private String deviceType;
private StringBuffer port_enable_disable_stat;
private boolean commandLogMasked = false;
private boolean commandLogDisabled = false;

	/**
		* Serial port - connected via hard wired link
		*/
public static final String SERIAL_PORT_HARDWIRED = "H";
	
	/**
		* Serial port - connected via dial-up modem
		*/
public static final String SERIAL_PORT_DIALUP = "D";

	/**
		* Connected via FTP
		*/
public static final String FTP_CONNECTION = "F";
	
	/**
		* Connected to generic terminal device
		*/
public static final String GENERIC_TERMINAL_CONNECTION = "G";
	
	/**
		* Connected to generic message based device
		*/
public static final String GENERIC_MESSAGE_BASED_CONNECTION = "M";
	
	/**
		* Socket
		*/
public static final String SOCKET_CONNECTION = "S";
	
	/**
		* Telnet
		*/
public static final String TELNET_CONNECTION = "T";
	
	/**
		* TLI TCP connection
		*/
public static final String TLI_TCP_CONNECTION = "L";

	/**
		* Remote Unix Execution
		*/
public static final String UNIX_REMOTE_EXECUTION_CONNECTION = "R";

	/**
	 * SNMP Connection
	 */
public static final String SNMP_CONNECTION = "P";

	/**
	 * LDAP Connection
	 */
public static final String LDAP_CONNECTION = "W";


/**
	* This method needs to be overridden by implementers of this
	* abstract class. This method is used to establish actual
	* connection to the NE.
	*/
protected abstract void connect() throws ConnectionException ;
/**
	* disconnect from NE
	*/
protected abstract void disconnect() throws DisconnectException ;

/**
 * Order matters: params must be set before any getCommParam call, and the line diag file is opened
 * before connect() so connect traffic can be dumped. connected becomes true only if connect() and
 * the screen diag check both return without throwing.
 */
void doConnect(String devType, String ne, Properties pars) throws ConnectionException
{
	params = pars;
	f_mcli = ne;
	deviceType = devType;
	f_device = getCommParam("DEVICE");
	// The port status always starts as "N" for each connection.
	port_enable_disable_stat = new StringBuffer();
	port_enable_disable_stat.append('N');
	checkLineDiag();
	connect();
	checkScreenDiag();
	connected  = true;
}

/**
 * Errors while closing the diag files are swallowed so disconnect() is always attempted. If
 * disconnect() throws, connected stays true. The port status is nulled, so portEnable/portDisable
 * need a later doConnect.
 */
public void doDisconnect() throws DisconnectException
{
  try {
    disableLineDiag();
    disableScreenDiag();
  }
  catch (Exception e) { }
  disconnect();
  connected = false;
  port_enable_disable_stat = null;	
}

 /**
  * Get Value for any parameter related to this objects
  *specified in the NE database table. Any parameter NOT in
  * the database will have a null value.
	* @param parName The parameter name 
	*
  * @return     parameter value for this object
  */
public String getCommParam(String parName)
{
	// Needs params from doConnect. A null name gives null, not an exception.
	if (parName == null)
		return null;
	else
		return params.getProperty(parName);
}

	/**
	  * Get Value for any parameter related to this object,
		* if parameter is NOT in the database, then return default value supplied.
		* @param parName The parameter name 
		* @return parameter value for this object
		*/
public String getCommParam(String parName, String defaultValue)
{
	if (parName == null)
		return defaultValue;
	else
		return params.getProperty(parName, defaultValue);
}


	/**
	  * Get Value for any Integer parameter related to this object,
		* if parameter is NOT in the database, then return default value supplied.
		* @param parName The parameter name 
		* @return parameter value for this object
		*/
public String getCommParam(String parName, int defaultValue)
{
	// The int default is returned as text, e.g. 30 gives "30".
	String defaultValueString = String.valueOf(defaultValue);
	
	if (parName == null)
		return  defaultValueString;
	else
		return params.getProperty(parName, defaultValueString);
}


	/**
	 * This method returns all comm params as a properti set
	 */

public Properties getAllCommParams()
{
	return params;
}

	/**
		* Get the type name associated with this object.
		*/

public String getDeviceType()
{
	return deviceType;
}


/**
 * Calls accumulate rather than replace, e.g. disable then enable gives "NDE" until the status is
 * read.
 */
public void portDisable()
{
	port_enable_disable_stat.append('D');
}

public void portEnable()
{
	port_enable_disable_stat.append('E');
}

	/**
		* Reports the current status and resets it
		* to the default "N"
		*/
String getPortEnableDisableStatus()
{
	// Returns every change since the last read, then starts again from "N".
	String port_stat = port_enable_disable_stat.toString();
	port_enable_disable_stat = new StringBuffer();
	port_enable_disable_stat.append('N');
	return port_stat;
}


  // Build DIAGNOSTIC facility into all objects
protected boolean LINE_DIAG_ENABLED = false;
protected String LINE_DIAG_FILE = null;
protected Writer LINE_DIAG_FILE_PTR = null;
/**
 * Produces stamps such as "134502.117". SimpleDateFormat is not thread-safe; here it is used only
 * inside the synchronized dumpLineDiag.
 */
SimpleDateFormat _df = new SimpleDateFormat("HHmmss.SSS");		
private static String fileID = "@(#) $Id$"; 

private void checkLineDiag() throws ConnectionException
{
 // "NULL" is the marker for no line diag file, either absent or set explicitly.
 String lineDiagFile = getCommParam("LINE_DIAG_FILE", "NULL");
 try {
	if (lineDiagFile.equals("NULL")) {
		disableLineDiag();
	} else {
	    enableLineDiag(lineDiagFile);
	}
  } catch (Exception e) {
	// Any failure aborts doConnect before connect() is called.
	throw new ConnectionException(e.getMessage());
  }
}
	

void enableLineDiag (String filename) throws Exception {
  // Returns without touching the current file, so an already open file stays open.
  if ( filename == null || filename.equals("NULL") || filename.equals("")) {
    Diagnostic.diag (Diagnostic.SANE, this, "Error: null file name specified for line diag.");
    return;
  }
  
  try {
  
    // close current file if any
    
    disableLineDiag();
    
    File tmp_file = new File(filename);
    // A relative name goes under LOGDIR/ne_logs, default ./ne_logs. With LOGDIR=/var/x, "ne1.log"
    // becomes /var/x/ne_logs/ne1.log.
    if ( !tmp_file.isAbsolute() ) {
      String filePath = 
        System.getProperty("LOGDIR", ".") +
        "/ne_logs";
      File tmp_dir = new File(filePath);
      if ( !tmp_dir.exists() ) {
        tmp_dir.mkdirs();
      }
      LINE_DIAG_FILE = filePath + "/" + filename;
    } 
    else {
      LINE_DIAG_FILE = filename;
    }    
  
    // Append mode keeps earlier dumps across reconnects.
    LINE_DIAG_FILE_PTR = new OutputStreamWriter(new FileOutputStream(LINE_DIAG_FILE, true));
    LINE_DIAG_ENABLED = true;
    Diagnostic.diag (Diagnostic.LOW, this, "LINE_DIAG_FILE [" + LINE_DIAG_FILE + "]");

  } catch (Exception e) {
    // An open failure is only logged. LINE_DIAG_FILE_PTR stays null, so dumpLineDiag will then
    // throw.
    Diagnostic.diag (Diagnostic.SANE, this,
		"Error: Failed to open LINE_DIAG_FILE ["  + LINE_DIAG_FILE + "], " + e);
  }
}

void disableLineDiag () throws Exception {
    
  try {
    if ( LINE_DIAG_FILE_PTR != null ) {
      LINE_DIAG_FILE_PTR.close();
    }
    // The fields are reset only when close succeeds; on failure they keep their old values.
    LINE_DIAG_ENABLED = false;
    LINE_DIAG_FILE = null;
    LINE_DIAG_FILE_PTR = null;
  } catch (Exception e) {
    throw new Exception (e.getMessage());
  }

}
	
/**
 * Argument checks follow the OutputStream.write rules, and len 0 writes nothing. Synchronized so
 * dumps from different threads do not interleave.
 */
public synchronized void dumpLineDiag(String src, byte b[], int off, int len) throws Exception{
	if (b == null) {
        		throw new NullPointerException();
    	}else if (src == null) {
        		throw new NullPointerException();
    	} else if ((off < 0) || (off > b.length) || (len < 0) ||
               	(off + len > b.length) || (off + len < 0)) {
	        throw new IndexOutOfBoundsException();
    	} else if (len == 0) {
        		return;
    	}
  
    	if ( LINE_DIAG_FILE_PTR == null ) {
	      throw new Exception ("Line Diagnostic error. First use enableLineDiag.");
    	}
  

	try {
		
		int i, j;
		String s = "";

		String asciiText = "";
		int lCol = 16 ;
		int hCol = 8 ;

		i=0; j=0;

	/* dump buffer */

		i=off;
		j=0;
		LINE_DIAG_FILE_PTR.write("\n");
		LINE_DIAG_FILE_PTR.write("Type : " + src + " @ ");
		LINE_DIAG_FILE_PTR.write(_df.format(new Date()));
		LINE_DIAG_FILE_PTR.write("\n");
		while(i<off + len)
		{
		    // At the start of each 16-byte row, the ASCII text of the previous row is written
		    // first. For the first row that text is empty, so a blank line comes before it.
		    if (j==0)
		    {
		    LINE_DIAG_FILE_PTR.write ("  " + asciiText + "\n") ; asciiText = "";
		    s = Integer.toHexString(i);
		    // Pads the hex offset to 6 characters, e.g. "1a" becomes "1a    ". This holds only
		    // while the offset fits in six hex digits.
		    s = s + "      ".substring(s.length());
		    LINE_DIAG_FILE_PTR.write (s + "  ");
		    }

		    // Extra gap between the 8th and 9th byte of a row.
		    if (j == hCol )  LINE_DIAG_FILE_PTR.write ("  ") ;
		    s = Integer.toHexString(b[i] & 0xff);
		    if (s.length() < 2) s = "0" + s;
		 	LINE_DIAG_FILE_PTR.write (s + " ");
		    // Only bytes 33..127 are shown. Bytes of 128 and above are negative as Java bytes and
		    // show as blanks, like space and control bytes.
		    if ((b[i] > ' ') && (b[i] < 128))  asciiText += (char) b[i] ;
		    else asciiText += ' ';

		    // j counts columns 0..15 and wraps to 0 after a full row.
		    j = (j == (lCol-1)) ? 0 : j+1 ;
		    i++;
		}

		// The last row was full, so its ASCII text has not been written yet.
		if ((j == 0) && (i == off + len)) LINE_DIAG_FILE_PTR.write ("  " + asciiText + "\n") ;
		if (j != 0)
		{
		    // Pads the missing hex columns of a partial last row with blanks so its ASCII text
		    // lines up.
		    while ((j++ < 16))
		    {
		    if (j == 9) LINE_DIAG_FILE_PTR.write ("  ");
		    LINE_DIAG_FILE_PTR.write("   ");
		    }
		    LINE_DIAG_FILE_PTR.write ("  " + asciiText + "\n");
		}
		
		LINE_DIAG_FILE_PTR.write ("");
		LINE_DIAG_FILE_PTR.flush();
		
      	} catch (Exception e) {
       	   throw new Exception ("Line Diagnostic error. " + e.getMessage());
	}
    	
	// Wakes any threads waiting on this connection's monitor after each dump.
	this.notifyAll();
  
}


private void checkScreenDiag() throws ConnectionException
{
 String screenDiagFile = getCommParam("SCREEN_DIAG_FILE", "NULL");
 try {
	if (screenDiagFile.equals("NULL")) {
		disableScreenDiag();
	} else {
	    enableScreenDiag(screenDiagFile);
	}
  } catch (Exception e) {
	throw new ConnectionException(e.getMessage());
  }
}

/**
 * The base does nothing; with no override, SCREEN_DIAG_FILE has no effect.
 */
protected void enableScreenDiag (String filename) throws Exception {
// this method should be implemented only for TTY devices 
  
}

protected void disableScreenDiag () throws Exception {
// this method should be implemented only for TTY devices 
}

/**
 * The base returns null, so callers must handle having no screen.
 */
public VirtualScreen getVirtualScreen()
{
	return null;
}



//------------------------------------------
//  LOGGING SUPPORT 
//------------------------------------------

private LogObject logImpl = null;

	/**
	 * Flush cached log infos and save the inserted log infos.
	 * The method flushLogWithInfoParams can be used for saving of the log 
	 * infos with additional parameters.
	 * @see #flushLogWithInfoParams(String[], String[], String[], String[])
	 */
public void flushLog()
{
	// Empty arrays rather than null, so the log call always gets four arrays.
	flushLogWithInfoParams(EMPTY_STRING_ARRAY, EMPTY_STRING_ARRAY, EMPTY_STRING_ARRAY, EMPTY_STRING_ARRAY);
}

	/**
	 * Flush cached log infos and save the inserted log infos with additionally provided parameters
	 * 
	 * @see NEConnection#flushLog()
	 */
void flushLogWithInfoParams(String[] paramLabels, String[] paramValues, String[] paramGroups, String[] paramValueHints)
{
	// Nothing is flushed until setLog has supplied a LogObject.
	if (logImpl != null) {
		log.logWithInfoParam(logImpl.getSrqId(), logImpl.getAsdlId(), logImpl.getWoId(), 
			logImpl.getCsdlSeqNo(), paramLabels, paramValues, paramGroups, paramValueHints);
	}
}

	/**
	 * Provides an access to the kernel logging service with the INFO event. 
	 *
	 * @param msgString    body of the log
	 * @see LogObject
	 */
public boolean log(String msgString)
{
	if (logImpl == null) {
		return false;
	}
	// Disabling wins over masking: nothing is logged at all.
	if (commandLogDisabled) {
		return false;
	}
	if (commandLogMasked) {
		// Masked text is replaced by asterisks, while the event is still recorded.
		return log("********", "INFO");
	} else {
		return log(msgString, "INFO");
	}
}

	/**
	 * Provides an access to the kernel logging service. 
	 *
	 * @param msgString    body of the log
	 * @param evtMnemonic  mnemonic for log event (INFO, DEBUG... etc) 
	 * @see LogObject
	 */
public boolean log(String msgString, String evtMnemonic)
{
	if (logImpl == null) {
		return false;
	}
	if (commandLogDisabled) {
		return false;
	}
	if (commandLogMasked) {
		log.log(logImpl.getSrqId(), logImpl.getAsdlId(), "********", evtMnemonic);
	} else {
		log.log(logImpl.getSrqId(), logImpl.getAsdlId(), msgString, evtMnemonic);
	}
	return true;
}

/**
 * Drops pending events and clears mask and disable, so each new LogObject starts with command
 * logging on and unmasked.
 */
void setLog(LogObject log_impl)
{
	logImpl = log_impl;
    log.dropEvents();
	commandLogMasked = false;
	commandLogDisabled = false;
}

public void unMaskCommandLog()
{
	commandLogMasked = false;
}

public void maskCommandLog()
{
	commandLogMasked = true;
}

public void disableCommandLog()
{
	commandLogDisabled = true;
}

public void enableCommandLog()
{
	commandLogDisabled = false;
}

private Log log = Log.getLog();

	/**
	 * Provides an access to the kernel Log object
	 */
protected Log getLog()
{
	return log;
}

private static final String[] EMPTY_STRING_ARRAY = new String[0];
}
