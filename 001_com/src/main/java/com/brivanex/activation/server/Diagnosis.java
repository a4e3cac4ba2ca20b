package com.brivanex.activation.server;

/**
 * Diagnostic utilities.
 * This class delegates diagnostic output to Diagnostic.
 */
public class Diagnosis {
	/**
	 * 0: Show errors only
	 */
	public final static int KERN = 0;
	
	/**
	 * 1: Low trace and error
	 */
	public final static int LOW = 1;
	
	/**
	 * 2: Development trace.
	 */
	public final static int SANE = 2;
	
	/**
	 * 3: Full trace
	 */
	public final static int PROG = 3;
	
	/**
	 * Do not instantiate this class.
	 */
	private Diagnosis() {
	}
	/**
	 * Write a line of diagnostic output when threshold applies
	 */
	public static void diag(int level, Object caller, String msg) {
		// Pure pass-through, so messages from either class are filtered against the same threshold
		// held by Diagnostic.
		Diagnostic.diag(level, caller, msg);
	}
	/** 
	 * Return the threshold level
	 */
	public static String getLevel() {
		// The level comes from Diagnostic as a string, not as one of the int constants.
		return Diagnostic.getLevel();
	}
}
