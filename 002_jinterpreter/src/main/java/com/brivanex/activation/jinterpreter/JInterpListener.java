package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.ConnectionHandler;
import com.brivanex.activation.server.Listener;

/** Default Listener for the module controller. Creates a JInterpConnection handler
 * for incoming requests.
 */

public class JInterpListener extends Listener {
	private static String fileID = "@(#) $Log$";

	public JInterpListener(int port) {
		super(port);
		setName("JInterp Listener port #" + port);
	}
			
	protected ConnectionHandler createHandler() {
		return(new JInterpConnection());		
	}
}
