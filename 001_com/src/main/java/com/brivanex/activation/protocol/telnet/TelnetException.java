package com.brivanex.activation.protocol.telnet;

/**
 * Checked exception that setOption may throw.
 */
public class TelnetException extends Exception {

	/**
	 * Constructs a TelnetException with the specified
	 * message. A detailed message is a String that describes this particular
	 * exception.
	 * 
	 * @param s
	 *            the String containing a detailed message
	 */

	public TelnetException(String s) {
		super(s);
	}
}
