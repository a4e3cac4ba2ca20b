package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.Diagnostic;

import java.sql.Connection;
import java.sql.SQLRecoverableException;

/**
 * This class loads Java classes from Oracle Database. 
 * It retrieves the database connection by calling 
 * JInterp.getDBConnection method.
 */
public class JProcessorDBClassLoader extends java.lang.ClassLoader {

    /**
     * Shared by all instances; the first constructor call creates it and later instances reuse it.
     */
    private static ClassLoader _classLoader = null;

    public JProcessorDBClassLoader() throws InstantiationException
    {
        if (_classLoader == null) {
            _classLoader = JProcessorFileClassLoader.newInstance();
        }
    }

    /**
     * Loads class from the Oracle Database
     */
    protected java.lang.Class findClass(java.lang.String name)
        throws java.lang.ClassNotFoundException
    {

	try {
	    // A class already registered with the class manager is returned as is, because defining
	    // the same name twice in one loader fails with a LinkageError.
	    if (JInterp.getClassManager().hasClass(name)) {
		Diagnostic.diag(Diagnostic.LOW, this, "Returning already loaded class [" + name + "]");
		return JInterp.getClassManager().getClass(name);
	    }
	} catch (Exception ex) {
            String err = "JProcessorDBClassLoader ERROR: "
                         + "Could not retrieve already loaded class "
                         + "[" + name + "] because of " + ex;
            throw new ClassNotFoundException(err, ex);
	}

        Class _class = null;
        int retryCount = 0;
        // Runs at most getDBRetryCount() times. Only SQLRecoverableException refreshes the
        // connection and retries. Any other failure falls back to the shared loader and ends the
        // loop. If every attempt is recoverable, ClassNotFoundException is thrown.
        while (retryCount++ < JInterp.getDBRetryCount()) {
            try {
                Connection conn = JInterp.getDBConnection("SARM");
                JStateTableDBIf _dbif = new JStateTableDBIf(conn);
                byte[] classBuffer = _dbif.getJClass(name);
                _class = defineClass(name, classBuffer, 0,
                           classBuffer.length);

                JInterp.getClassManager().putClass(name, _class);
            } catch (SQLRecoverableException e) {
                // Recoverable connection error: refresh the connection and retry
                Diagnostic.diag(Diagnostic.PROG, null, "SQL Recoverable Exception caught " + e.getMessage());
                Diagnostic.diag(Diagnostic.PROG, null, e);
                JInterp.refreshDBConnection("SARM");
                continue;
            } catch (Exception ex) {
                // Not available from the database: fall back to the URL class loader
                _class = Class.forName(name, true, _classLoader);
            }
            // Reached after a successful load or after the fallback, so neither one is retried.
            break;
        }

        if (_class == null)
            throw new ClassNotFoundException(name);
        return _class;
    }
}
