/*
 * Base class and launcher for server applications. main reads the class name and server name from
 * the command line, loads shell environment variables into system properties, creates the named
 * subclass by reflection, registers a shutdown hook, sets up diagnostics, then calls initialize
 * and applMain in that order. initialize registers the Sybase and Oracle JDBC drivers, opens a
 * ControlConnection when the CTRL property is set, and builds the shared static Security from it.
 * Subclasses override getVersion, applMain and exitHandler.
 */
package com.brivanex.activation.server;

import com.sybase.jdbcx.SybDriver;

import java.io.IOException;
import java.sql.DriverManager;

import oracle.jdbc.OracleDriver;

public class ASCAppl implements IShutDownHook {

	/**
	 * Set only by main; until then version() returns "<<Unknown>>".
	 */
	private static ASCAppl _instance = null;
	
	private ControlConnection controlConnection;
	/**
	 * Static and replaced by every initialize call, so getSecurity returns null before the first
	 * one.
	 */
	private static Security security;

	public static Security getSecurity() {
		return security;
	}
	public String getVersion() {
		System.err.println("Please implement a getVersion method for your application");
		return "<<Generic>>";
	}
	public void applMain() {
		System.err.println("Please implement a applMain method for your application");
	}
	public void exitHandler() {
		
	}
	public void initialize() {
		
		Diagnostic.diag(Diagnosis.LOW, this, "Application initialized");
		
		loadJDBCDrivers();

		// CTRL may come from main's -c option; when it is absent controlConnection stays null and
		// Security is built with null.
		String controlServer = System.getProperty("CTRL", null);

		if ( controlServer != null )
			controlConnection = new ControlConnection(controlServer);
		
		security = new Security(controlConnection);
	}
	public void initialize(boolean install_exit_handler) {
		
		Diagnostic.diag(Diagnosis.LOW, this, "Application initialized");
		
		loadJDBCDrivers();

		String controlServer = System.getProperty("CTRL", null);

		if ( controlServer != null ) 
			controlConnection = new ControlConnection(controlServer, install_exit_handler);
		
		security = new Security(controlConnection);
	}
	public static String version() {
		return (_instance != null) ? _instance.getVersion() : "<<Unknown>>";
	}
	private void loadJDBCDrivers()
	{
		// Each driver is registered in its own try block, so a failure with one still lets the
		// other be registered; failures are only logged.
		try {
			//
			// Load jConnect driver
			//
			Diagnostic.diag(Diagnosis.LOW, null, "Initialising Sybase JDBC connection.");
			SybDriver _drv = (SybDriver) Class.forName("com.sybase.jdbc2.jdbc.SybDriver").newInstance();
			_drv.setVersion(5);
			DriverManager.registerDriver(_drv);
		}
		catch(Exception ex) {
			Diagnostic.diag(Diagnosis.PROG, null, "Could not instantiate JDBC driver: " + ex );
		}
		try {
			//
			// Register also Oracle driver
			Diagnostic.diag(Diagnosis.LOW, null, "Initialising Oracle JDBC connection.");
			DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
		}
		catch(Exception ex) {
			Diagnostic.diag(Diagnosis.PROG, null, "Could not instantiate JDBC driver: " + ex );
		}
	}
	//
	// Main application entry point
	//
	protected static String[] _args;
	/**
	 * Needs at least the main class and the server name; anything fewer ends the process with
	 * status 1.
	 */
	public final static void main(String args[]) {
		if ( args.length < 2 ) {
			System.err.println("You must provide main class and server name as command line parameters");
			System.exit(1);
		}
		_args = args;
		System.setProperty("MAIN_CLASS", args[0]);
		System.setProperty("SERVER_NAME", args[1]);
		String diagLevel = "PROG";
		// Options are matched by prefix and each takes the next argument; for args {"my.App",
		// "SRV", "-l", "LOW", "-c", "ctl"} diagLevel becomes LOW and CTRL becomes ctl.
		for ( int i = 2; i < args.length; i++ ) {
			if ( args[i].startsWith("-l") && i < args.length-1 )
				diagLevel = args[i+1];
			if ( args[i].startsWith("-c") && i < args.length-1 )
				System.setProperty("CTRL", args[i+1]);
		}
		// Runs before the subclass is loaded, so environment values are already system properties
		// when initialize and Configuration read them.
		Configuration.loadEnvProperties(); // this does nothing if already loaded
		try {
			Class mainClass = Class.forName(args[0]);
			_instance = (ASCAppl) mainClass.newInstance();
			// The hook is registered before diagnostics and initialization, so it is in place even
			// if those steps fail.
			ShutDownHook hook = new ShutDownHook(_instance);
			Runtime.getRuntime().addShutdownHook(hook); 
			// Diagnostics are created before initialize because initialize logs through them.
			Diagnostic.createDiagnostic(diagLevel);
			_instance.initialize();
			Diagnostic.diag(Diagnosis.LOW, null, "Invoking main method of class " + args[0]);
			_instance.applMain();
		} catch ( ClassNotFoundException ex ) {
			System.err.println("Class " + args[0] + " not found. Terminating...");
		} catch ( InstantiationException ex ) {
			System.err.println("Cannot instantiate " + args[0] + ". Terminating...");
		} catch ( IllegalAccessException ex ) {
			System.err.println("Cannot instantiate " + args[0] + ". Terminating...");
		} catch ( IOException ex ) {
			System.err.println("Could not write to diagnostic file: " + ex);
		} 
	}
}
