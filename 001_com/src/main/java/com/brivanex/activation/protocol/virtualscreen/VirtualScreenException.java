package com.brivanex.activation.protocol.virtualscreen;

/**
 * Failure of a virtual screen operation.
 */
public class VirtualScreenException extends Exception {
	public VirtualScreenException(String msg) {
		super(msg);
	}
}
