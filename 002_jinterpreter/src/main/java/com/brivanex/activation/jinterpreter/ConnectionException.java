/*
 * Checked exception with a message, raised when an NE connection cannot be created or is lost.
 */
package com.brivanex.activation.jinterpreter;

/**
 * ConnectionException class
 */

public class ConnectionException extends Exception {
	private static String fileID = "@(#) $Id: ConnectionException.java,v 1.2 2000/02/14 15:27:53 devuser Exp $";
			
	public ConnectionException(String s) 
	{ 
		super(s); 
	}
}
