package com.brivanex.activation.server;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

/** Encapsulates an Open Server connection
 */
public class OpenServerConnection {
    private String _openServer;
    private String _host;
    private String _userName;
    private String _passwd;
    private int _port;
    private Connection _conn;

    /**
     * Fixed hex columns: chars 6-9 give the port, chars 10-17 give four IPv4 octets. "1F90" gives
     * 8080 and "7F000001" gives 127.0.0.1. Strings shorter than 18 characters throw.
     */
    public void decodeTliString(String tli) {
        _port = Integer.parseInt(tli.substring(6,10),16);
        _host = Integer.valueOf(tli.substring(10,12),16).toString() + "." +
                Integer.valueOf(tli.substring(12,14),16).toString() + "." +
                Integer.valueOf(tli.substring(14,16),16).toString() + "." +
                Integer.valueOf(tli.substring(16,18),16).toString();
        Diagnostic.diag(Diagnostic.LOW,this,"Decoded tli string '" + tli + "':\n" +
                "host: '" + _host + "', port: [" + _port + "]");
    }

    /**
     * Scans $SYBASE/interfaces ("." if unset). A one-token line starts a server section. The first
     * "query" line under _openServer sets _host and _port.
     */
    private void getHostAndPort() throws FileNotFoundException {
        String line;
        int i;
        _host = null;
        String interfaces = System.getProperty("SYBASE",".") + System.getProperty("file.separator") +
                "interfaces";
        BufferedReader rdr = new BufferedReader(new FileReader(interfaces));
        Diagnostic.diag(Diagnostic.SANE,this,"Opened interfaces file " + interfaces);
        try {
            // Looping the interface file for a row containing an Adress
            String currentServer = null;
            // A null line continues to the while test, which ends the loop.
            do {
                line = rdr.readLine();
                // Cleans the the active row from unwanted whitespaces
                // and comments
                if (line == null)
                     continue;

                line = line.trim();
                i = line.indexOf('#');
                // Find out if there is and comment marker in the row
                // if there is, make sure that the marker is after the
                // first character (index=0)
                if (i != -1) {
                    if (i == 0)
                        continue;
                    line = line.substring(0,i);
                }
                // Is the row `blank` after the process above 
                if (line.length()==0)
                    continue;
                StringTokenizer tok = new StringTokenizer(line);
                // Get first element on current line
                // If there only one column it is a new server
                if (tok.countTokens() == 1)
                {
                    currentServer = tok.nextToken();
                }
                // Different servers than the one we want, do nothing
                // More than one column meaning that there might be a address
                else if ( (currentServer != null) && 
                         (currentServer.equals(_openServer)))
                {
                    String word = tok.nextToken();
                    if (word.equals( "query"))
                    {
                        // Server to be found has an address
                        Diagnostic.diag(Diagnostic.LOW,this,"Found server definition for " + _openServer);

                        word=tok.nextToken();// protocol
                        // a tli entry: skip two columns, then decode
                        // the encoded address
                        if (word.equals("tli"))
                        {
                            word = tok.nextToken();
                            word = tok.nextToken();
  
                            String tliString = tok.nextToken();
                            decodeTliString(tliString);
                           
                            return;
                         }
                      
                        // otherwise: skip one column, then host name and port number
                        word = tok.nextToken();
                        _host = tok.nextToken();// Hostname 
                         // Finding Portnumber
                        _port = Integer.parseInt(tok.nextToken());
                        
                        Diagnostic.diag(Diagnostic.LOW,this,"Host: '" + _host + "', port: [" + _port + "]");
                        return;
                    }
                }
            } while (line != null);
        }
        catch (IOException ex) {}
        finally {
            try { rdr.close(); } catch (IOException ex) {}
        }
    }

    /** Constructor for encapsulating an Open Server connection.
        If the connection could not be established during construction,
        <code>getConnection()</code> will return <b>null</b>.
        @param openServer logical name Open Server to connect to
        @param username Open Server user name
        @param passwd Open Server password
    */

    public OpenServerConnection(String openServer, String username, String passwd) {
        // Never throws. On any failure _conn stays null.
        _openServer = openServer;
        _userName = username;
        _passwd = passwd;
        _conn = null;
        Diagnostic.diag(Diagnostic.SANE,this,"Establishing connection with Open Server " + openServer);
        try {
            getHostAndPort();
            // A missing entry is raised as FileNotFoundException so it shares the not-found
            // message.
            if (_host == null)
                throw new FileNotFoundException();
            connect();
        }
        catch (FileNotFoundException ex) {
            // Could not find the server
          Diagnostic.diag(Diagnostic.PROG,this,"Could not find server " + openServer + " in interfaces-file");
            _conn = null;
        }
        catch (SQLException ex) {
            Diagnostic.diag(Diagnostic.PROG,this,"Could not open connection to Open Server " + _openServer + ": " + ex);
            _conn = null;
        }
    }

    /** Retrieve the database connection to an Open Server.
        @return the database connection or <b>null</b> if the Open Server
        connection could not be established.
    */
    public Connection getConnection() {
        return _conn;
    }

    /** Establish a connection to the Open Server.
        @exception SQLException if unable to connect
    */
    public void connect() throws SQLException {
        Properties props = new Properties();
        props.put("APPLICATIONNAME", System.getProperty("SERVER_NAME",""));
        props.put("USER", _userName);
        props.put("PASSWORD", _passwd);
        props.put("USE_METADATA", "false");
        // Uses DriverManager, so a driver for this URL must be registered.
        String url = "jdbc:sybase:Tds:"+_host+":"+_port;
        _conn = DriverManager.getConnection(url,props);
        Diagnostic.diag(Diagnostic.LOW,this,"Connection established");
    }

    /** Close the connection to the Open Server.
     */
    public void close() {
      // _conn ends null either way, so repeated calls do nothing.
      try {
         if (_conn != null) {
            _conn.close();
         }
         _conn = null;
      }
      catch (SQLException ex) {
         Diagnostic.diag(Diagnostic.PROG,this,"Exception while closing connection to Open Server " + _openServer + ": " + ex);
         _conn = null;
      }
   }
}
