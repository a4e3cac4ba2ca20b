/*
 * Logs in to a control server through OpenServerConnection and, if the login gives a connection,
 * sends the install_ctrl_exit_handler language command through a JDBC Statement; the two-argument
 * form sends it only when asked.
 */
package com.brivanex.activation.server;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens a connection to the named control server with the login of the settings CTRL_LOGIN_USER
 * and CTRL_LOGIN_PASSWORD (default foo and bar). If it fails, the constructor returns without
 * sending anything and the object is still created.
 */
public class ControlConnection extends OpenServerConnection {
	public ControlConnection(String control) {
		super(control, System.getProperty("CTRL_LOGIN_USER", "foo"), System.getProperty("CTRL_LOGIN_PASSWORD", "bar"));
		// A null connection means the login failed, so no command is sent.
		if (getConnection() == null) {
			Diagnostic.diag(Diagnosis.PROG, this, "Could not establish connection to control server " + control);
			return;
		}
		Statement stmt = null;
		Diagnostic.diag(Diagnosis.PROG, this, "Issueing the install_ctrl_exit_handler language command to control server " + control);
		try {
			stmt = getConnection().createStatement();
			stmt.execute("install_ctrl_exit_handler\n");
		}
		catch(SQLException ex){
			// SQL errors are only logged, so the object is still created.
			Diagnosis.diag(Diagnosis.PROG, this, "Error while installing exit handler: " + ex);
		} finally {
			// The statement is closed in every case, and errors from close are ignored.
			try { if ( stmt != null ) { stmt.close(); } } catch ( Exception ex ) {}
		}
	}
	public ControlConnection(String control, boolean install_exit_handler) {
		super(control, System.getProperty("CTRL_LOGIN_USER", "foo"), System.getProperty("CTRL_LOGIN_PASSWORD", "bar"));
		if (getConnection() == null) {
			Diagnostic.diag(Diagnosis.PROG, this, "Could not establish connection to control server " + control);
			return;
		}
    // When this is false only the login happens; ASCAppl.initialize(boolean) passes its own flag
    // here.
    if ( install_exit_handler ) {
    	Diagnostic.diag(Diagnosis.PROG, this, "Issueing the install_ctrl_exit_handler language command to control server " + control);
    	Statement stmt = null;
    	try {
    		stmt = getConnection().createStatement();
    		stmt.execute("install_ctrl_exit_handler\n");
    	}
    	catch(SQLException ex){
    		Diagnosis.diag(Diagnosis.PROG, this, "Error while installing exit handler: " + ex);
    	} finally {
    		try { if ( stmt != null ) { stmt.close(); } } catch ( Exception ex ) {}
      }
    }
	}
}
