/*
 * Wraps a Netscape LDAPConnection for use as a network-element connection. connect() reads host,
 * credentials, port, protocol version, timeouts and limits from the communication parameters,
 * applies defaults for missing or out-of-range values, then opens and authenticates the session.
 * The LOOPBACK_ON flag decides whether the directory is ever contacted: in loopback every
 * operation only logs and returns a fixed result, and connect stops before opening a socket.
 * connect() must run before the operations, which otherwise stay in the initial loopback state or,
 * outside loopback, fail on the connection check.
 */
package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.Diagnostic;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

/**
 * This class is a wrapper class to provide functionality of  LDAPConnection.
 * As such, the main LDAPConnection operations are mirrored here with the
 * addition of the code required to establish the connection and terminate it
 * 
 * It extends NEConnection. In order to use this class, invoke 
 * connect() first, then use other APIs.
 */
public class LdapConnection extends NEConnection
{
        /**
         * Replaced with a new object on each connect() and set to null by disconnect().
         */
        private LDAPConnection ldap;  
        /**
         * Starts true, so until connect() has read LOOPBACK_ON, every operation only logs.
         */
        private boolean inLoopback=true;
        private int loopbackDelay=0;
        
        /**
        * Establish connection using parameters set in the communication 
        * parameters map.
        */
        public void connect() throws ConnectionException 
        {
	  // A fresh LDAPConnection each call; any previous one is dropped without being disconnected.
	  ldap = new LDAPConnection ();

          String host_name=getCommParam("HOST_NAME");
          String host_ipaddr=getCommParam("HOST_IPADDR");
          String authID = getCommParam("HOST_USERID");
          String authPwd = getCommParam("HOST_PASSWORD");
          int port = 389; // default LDAP port
          int version = 2; // default LDAP version
          int connectTimeout = 5; // default connect timeout (seconds)
          int timelimit = 1000; // default search time limit (milliseconds)
          int sizelimit = 2; // default search size limit
          String temp_str = null;
          int temp_int = -1;

          // Either address is enough; when both are given the IP address wins over the host name.
          if (host_name==null && host_ipaddr==null) {
            // No address given for connection
            Diagnostic.diag(Diagnostic.LOW, this, "Connection failed: host name or ipaddr not provided.");
            throw new ConnectionException("Can not connect when host name or ipaddr not provided.");
          } else if (host_ipaddr!=null) {
            host_name=host_ipaddr;
            Diagnostic.diag(Diagnostic.LOW, this, "Using IP address to connect to the LDAP server.");
          }

          // Both the bind DN and the password must be present even in loopback mode, since this
          // check comes first.
          if (authID==null || authPwd==null){
            // No username or password given for authentication
            Diagnostic.diag(Diagnostic.LOW, this, "Connection failed: Authentication DN or password not provided.");
            throw new ConnectionException("Can not connect when Authentication DN or password not provided.");
          }

          temp_str=getCommParam("PORT");
          if (temp_str != null) {
            try {
                temp_int=Integer.valueOf(temp_str).intValue();
                // Values outside 0..65535 are silently ignored and 389 is kept; only non-numeric
                // values are logged.
                if (temp_int > -1 && temp_int < 65536) {
                    // socketPort accepted
                    port = temp_int;
                }
            } catch (NumberFormatException ex) {
                Diagnostic.diag(Diagnostic.LOW, this, "Socket port invalid: [" + temp_str + "]. Using default port " + port + ".");
            }
          }
          
          temp_str=getCommParam("LDAP_VERSION");
          if (temp_str != null) {
            try {
                temp_int=Integer.valueOf(temp_str).intValue();
                // Only versions 2 and 3 are accepted; anything else keeps version 2 without a
                // message.
                if (temp_int > 1 && temp_int < 4) { 
                    // LDAP version accepted
                    version = temp_int;
                }
            } catch (NumberFormatException ex) {
            }
          }
          
          temp_str=getCommParam("OPEN_TIMEOUT");
          if (temp_str != null) {
            try {
                temp_int=Integer.valueOf(temp_str).intValue();
                // OPEN_TIMEOUT is in seconds and passed unchanged to setConnectTimeout; zero is
                // accepted.
                if (temp_int > -1) {
                    // connect timeout accepted
                    connectTimeout = temp_int;
                }
            } catch (NumberFormatException ex) {
            }
          }
          
          temp_str=getCommParam("READ_TIMEOUT");
          if (temp_str != null) {
            try {
                temp_int=Integer.valueOf(temp_str).intValue();
                if (temp_int > -1) {
                    // search time limit accepted
                    timelimit = temp_int;
                }
                // READ_TIMEOUT is given in seconds and scaled here, so 5 becomes 5000 ms. The
                // scaling runs even when the value was rejected, so a negative input turns the
                // 1000 default into 1000000.
                timelimit *= 1000;
            } catch (NumberFormatException ex) {
            }
          }

          temp_str=getCommParam("SIZELIMIT");
          if (temp_str != null) {
            try {
                temp_int=Integer.valueOf(temp_str).intValue();
                // Zero is accepted as a size limit; negative values keep the default of 2.
                if (temp_int > -1) {
                    // search size limit accepted
                    sizelimit = temp_int;
                }
            } catch (NumberFormatException ex) {
            }
          }

	  String loopback=getCommParam("LOOPBACK_ON");
	  // Only the exact string "1" enables loopback; a missing or any other value turns it off.
	  if ("1".equals(loopback)) {
	      inLoopback = true;
	  } else {
	      inLoopback = false;
	  }

          // set connect timeout
          ldap.setConnectTimeout(connectTimeout);
          
          // set search size limit (default is 2)
          try {
            // Options are set before the loopback check, so bad limits fail connect() even in
            // loopback mode.
            ldap.setOption(ldap.SIZELIMIT, new Integer(sizelimit));
          } catch (LDAPException ex) {
            Diagnostic.diag(Diagnostic.LOW, this, "Connection failed: setOption failed for SIZELIMIT: " + ex.getMessage());
            throw new ConnectionException("Connection failed: setOption failed for SIZELIMIT: "  + ex.getMessage());
          }

          // set search time limit (default is 1000 ms)
          try {
            ldap.setOption(ldap.TIMELIMIT, new Integer(timelimit));
          } catch (LDAPException ex) {
            Diagnostic.diag(Diagnostic.LOW, this, "Connection failed: setOption failed for TIMELIMIT: " + ex.getMessage());
            throw new ConnectionException("Connection failed: setOption failed for TIMELIMIT: "  + ex.getMessage());
          }

	  if (inLoopback) {
	      Diagnostic.diag(Diagnostic.LOW, this,
	      "Loopback: Connected to the LDAP server on host " + host_name + " at port " + port
              + " with protocol version " + version);
              // Loopback returns here, after logging a connection that never happened, so no
              // socket is opened and no bind is attempted.
              return;
	  }

          // connect to the LDAP server
          try {
            ldap.connect (host_name, port);
          } catch (LDAPException ex) {
            Diagnostic.diag(Diagnostic.LOW, this, "Connection failed: Unable to connect to " + host_name + " at port " + port);
            // The LDAPException detail is not carried into the ConnectionException; only the log
            // line and message text remain.
            throw new ConnectionException("Connection failed: Unable  to connect to " + host_name + " at port " + port);
          }
          
          Diagnostic.diag(Diagnostic.LOW, this, "Successfully connected to " + host_name + " at port " + port);
          
          // authenticate to the LDAP server
          try {
            ldap.authenticate(version, authID, authPwd);
          } catch (LDAPException ex) {
            Diagnostic.diag(Diagnostic.LOW, this, 
            "Connection failed: Unable to authenticate to " + host_name + " at port " + port + " with the specified "
            + "authentication DN and password: ");
            // The opened session is closed before failing so a failed bind leaves no open socket;
            // an error while closing is ignored.
            try { ldap.disconnect(); } catch (LDAPException e) {}
            throw new ConnectionException("Connection failed: Unable to authenticate to " + host_name + " at port " + port + " with the specified "
            + "authentication DN and password: ");
          }  

          Diagnostic.diag(Diagnostic.LOW, this, 
          "Successfully authenticated to " + host_name + " at port " + port + " with the specified "
          + "authentication DN and password.");
        }

        public void disconnect() throws DisconnectException 
        {
          // The socket is closed only outside loopback and while isConnected() holds; in every
          // case the wrapped connection is dropped afterwards.
          if(!inLoopback && isConnected() && ldap != null) {
            try {
              ldap.disconnect ();
              Diagnostic.diag(Diagnostic.LOW, this, "Disconnected from LDAP Server");
            } catch (LDAPException e) {
              throw new DisconnectException (e.toString());
            }
          }
	  ldap = null;
        }

        public boolean isConnected() 
        {
            // In loopback only the base-class flag matters. Otherwise the live LDAPConnection must
            // also report connected, and a false result calls setConnected(false) as a side
            // effect.
            if (super.isConnected() && inLoopback) {
                return true;
            }
	    if (super.isConnected() && ldap != null && ldap.isConnected())
	        return true;
	    setConnected(false);
	    return false;
        }

	/**
	 * May return null before connect() or after disconnect(), and in loopback returns an object
	 * that was never connected.
	 */
	public LDAPConnection getLdapConnection() {
	    return ldap;
	}
       
        public void delete(String dn) throws LDAPException 
        {
       	   // Loopback performs no directory change and reports success by returning normally; the
       	   // same pattern holds for add, modify and rename.
       	   if (inLoopback) {
	       	Diagnostic.diag(Diagnostic.LOW, this,
	       				    "Loopback: Deleted DN " + dn);
	       	return;
      	   }

            // Outside loopback a missing connection is reported as an LDAPException rather than
            // being reconnected.
            if ( ! isConnected()) {
                throw new LDAPException("delete can not execute when there is no connection");
            }
            ldap.delete(dn);
        }

        public void add(LDAPEntry entry) throws LDAPException 
        {
       	   if (inLoopback) {
	       	// The entry must be non-null here because its DN is read for the log.
	       	Diagnostic.diag(Diagnostic.LOW, this,
	       				    "Loopback: Added DN " + entry.getDN());
	       	return;
      	   }

            if ( ! isConnected()) {
                throw new LDAPException("add can not execute when there is no connection");
            }
            ldap.add(entry);
        }

        public void modify(String dn, LDAPModification mod) throws LDAPException 
        {
       	   if (inLoopback) {
	       	Diagnostic.diag(Diagnostic.LOW, this,
	       				    "Loopback: Modified DN " + dn);
	       	return;
      	   }

            if ( ! isConnected()) {
                throw new LDAPException("Can not modify when there is no connection");
            }
            ldap.modify(dn, mod);
        }

        public void modify(String dn, LDAPModification[] mods) throws LDAPException 
        {
       	   // Array form of modify applies all modifications to one DN in a single request;
       	   // loopback logs only the DN.
       	   if (inLoopback) {
	       	Diagnostic.diag(Diagnostic.LOW, this,
	       				    "Loopback: Modified DN " + dn);
	       	return;
      	   }

            if ( ! isConnected()) {
                throw new LDAPException("Can not modify when there is no connection");
            }
            ldap.modify(dn, mods);
        }

        public void rename(String dn, String newRDN, boolean deleteOldRDN) throws LDAPException 
        {
       	   // This rename keeps the entry under its current parent; the overload below also moves
       	   // it.
       	   if (inLoopback) {
	       	Diagnostic.diag(Diagnostic.LOW, this,
	       				    "Loopback: Renamed " + dn + " with RDN " + newRDN);
	       	return;
      	   }

            if ( ! isConnected()) {
                throw new LDAPException("Can not rename when there is no connection");
            }
            ldap.rename(dn, newRDN, deleteOldRDN);
        }

        public void rename(String dn, String newRDN, String newParentDN, boolean deleteOldRDN) throws LDAPException 
        {
       	   if (inLoopback) {
	       	Diagnostic.diag(Diagnostic.LOW, this,
	       				    "Loopback: Renamed " + dn + " with RDN " + newRDN + " and moved under parent " + newParentDN);
	       	return;
      	   }

            if ( ! isConnected()) {
                throw new LDAPException("Can not rename when there is no connection");
            }
            ldap.rename(dn, newRDN, newParentDN, deleteOldRDN);
        }

        public boolean compare(String dn, LDAPAttribute attr) throws LDAPException 
        {
       	   if (inLoopback) {
	       	Diagnostic.diag(Diagnostic.LOW, this,
	       				    "Loopback: Compared " + dn + " with attribute " + attr.getName());
	       	// Loopback always answers that the attribute value matches.
	       	return true;
      	   }

            if ( ! isConnected()) {
                throw new LDAPException("Can not compare when there is no connection");
            }
                    
            // True when the entry holds the given attribute value, as reported by the server.
            boolean hasValue = ldap.compare(dn, attr);
            return hasValue;
        }

        public LDAPSearchResults search(String base, int scope, String filter, String[] attrs, boolean attrsOnly) throws LDAPException 
        {
       	   if (inLoopback) {
	       	Diagnostic.diag(Diagnostic.LOW, this,
	       			    "Loopback: Searched base DN " + base +
	       			    "\nwith scope " + scope + ", filter: " + filter +
	       			    ", attrsOnly: " + attrsOnly + ", \nattribute names ...");
	       	// Loopback returns null instead of an empty result set, so callers must check for
	       	// null.
	       	return null;
      	   }

            if ( ! isConnected()) {
                // Unlike the other operations, a missing connection yields null here instead of an
                // LDAPException.
                return null;
            }
            return ldap.search(base, scope, filter, attrs, attrsOnly);
        }

        public LDAPSearchResults search(String base, int scope, String filter, String[] attrs, boolean attrsOnly, LDAPSearchConstraints cons) throws LDAPException 
        {
       	   if (inLoopback) {
	       	Diagnostic.diag(Diagnostic.LOW, this,
	       			    "Loopback: Searched base DN " + base +
	       			    " \nwith scope " + scope + ", filter: " + filter +
	       			    ", attrsOnly: " + attrsOnly + ", \nattribute names ..., constraints ...");
	       	// Same null results as the overload above, for loopback and for a missing connection.
	       	return null;
      	   }

            if ( ! isConnected()) {
                return null;
            }

            // The supplied constraints apply to this search only, in place of the SIZELIMIT and
            // TIMELIMIT set in connect().
            return ldap.search(base, scope, filter, attrs, attrsOnly, cons);
        }

    }
