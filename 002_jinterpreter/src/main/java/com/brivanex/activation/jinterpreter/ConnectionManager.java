package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.Diagnostic;

import java.util.HashMap;

/**
 * <P>Implements a connection pool manager. Holds the connections that have been established with the NEs,
 * keyed by NE and device, until they are taken out of the pool or disconnected.
 */

public class ConnectionManager {
			
	// List of connnections
	private java.util.HashMap _connections;

/**
 * Class constructor method
 */

	public ConnectionManager() {
		this._connections = new java.util.HashMap();
	}


	/**
	 * Creates a new, unconnected instance of the given NE connection class.
	 * @param connectionClass
	 * @exception ConnectionException
	 */
	public synchronized NEConnection newConnection(String connectionClass) throws ConnectionException {

		NEConnection conn = null;
		
		try {
			Class connClass = JInterp.getClassManager().getClass(connectionClass);
			conn = (NEConnection) connClass.newInstance();
			if (conn == null)
				throw new ConnectionException("Could not create connection object");
		} catch (Exception ex) {
			throw new ConnectionException("Invalid NE connection class: "+connectionClass+" , "+ex);
		}
		return conn;
	}

/**
 * Locates a connection in the pool and removes it from there. If not found, returns null.
 * @param mcli
 * @param device
 * @exception ConnectionException
 */

	public synchronized NEConnection getConnection(String mcli, String device) throws ConnectionException {

		NEConnection mcliConn;
		HashMap mcliConns = null;		// mcliConns: list of device connections for this particular mcli, and
						// mcliConn: device connection for this particular mcli and this particular device
						// if connection doesn't exist, return null.

		Diagnostic.diag(Diagnostic.LOW, this, "Popping connection to " + mcli);

		mcliConns = (HashMap) this._connections.get(mcli);

		if (mcliConns == null)
			Diagnostic.diag(Diagnostic.LOW, this, "No connections ever established for " + mcli);
		else
		{
			if (mcliConns.isEmpty())
				Diagnostic.diag(Diagnostic.LOW, this, "No free connections available for " + mcli);
			else
			{
				mcliConn = (NEConnection) mcliConns.remove(device);
				if (mcliConn == null)
	 				Diagnostic.diag(Diagnostic.LOW, this, "No connection established for host " + mcli + ",device " + device);
				return mcliConn;
			}
		}
		return null;
	}

/**
 * Puts the connection into the pool of connections currently established with the NE, under its device.
 * @param conn
 */

	public synchronized void pushConnection(NEConnection conn)
	{
		HashMap mcliConns = null;
		
		Diagnostic.diag(Diagnostic.LOW, this, "Pushing connection to " + conn.getNE());
		
		mcliConns = (HashMap) this._connections.get(conn.getNE());
		if (mcliConns == null)
		{
			Diagnostic.diag(Diagnostic.LOW, this, "Creating new connection stack");
			mcliConns = new HashMap();
			this._connections.put(conn.getNE(), mcliConns); 
		}
		mcliConns.put(conn.getDevice(), conn);
	}

    public NEConnection disconnect(String mcli, String device)
    throws DisconnectException
    {
        try
        {
	    NEConnection conn = getConnection(mcli, device);
            if (conn != null)
                conn.doDisconnect();
            return conn;
        }
        catch (Exception ex)
        {
            throw new DisconnectException(ex.toString());
        }
    }

}

// End of ConnectionManager.java
