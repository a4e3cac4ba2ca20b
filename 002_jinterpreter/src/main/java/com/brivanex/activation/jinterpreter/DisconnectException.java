/*
 * Checked exception with a message, raised by ConnectionManager.disconnect when closing a
 * connection fails.
 */
package com.brivanex.activation.jinterpreter;

/**<P>DisconnectException class
 */

public class DisconnectException extends Exception {
	private static String fileID = "@(#) $Id: DisconnectException.java,v 1.1 2000/02/14 15:22:24 devuser Exp $";
			
	public DisconnectException(String s) 
	{ 
		super(s); 
	}
}
