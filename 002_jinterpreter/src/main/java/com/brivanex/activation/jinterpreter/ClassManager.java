package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.Configuration;
import com.brivanex.activation.server.Diagnostic;

import java.util.Hashtable;

/**
 * <P>The Class Manager class manages the collection of Java classes loaded into the 
 * module controller. It allows for classes to be referenced by their name, instead of
 * by a string containing the name of the package and name of the class.
 * ClassManager holds two Hashtables, one for JProcessor classes and one for all other
 * loaded classes.
 *
 */

public class ClassManager {
   
    private static String fileID = "@(#) $Log$";
    // This is the "default package" for downloaded process modules.
    // It is prefixed to every class name passed to getClass.
    private String f_package = Configuration.getConfig().getParamValue("JINTERP_PACKAGE", ""); // default is empty.

    // This Hashtable is used to store references to loaded Classes.
    private Hashtable loadedClasses;
    // This Hashtable is used to store references to loaded JProcessor classes.
    private Hashtable loadedJProcClasses;

    // the name of the classLoader
    private String _sclassLoader;

    /**
     * Constructor method to initialise internal fields.
     */
    public ClassManager() {
	if (f_package.length() > 0 && !f_package.endsWith(".")) {
	    f_package = f_package + ".";
	}
	loadedClasses = new Hashtable();
	loadedJProcClasses = new Hashtable();
	initClassLoader();
    }

    /** Set the _sclassLoader field to the desired Classloader
     * based on the LOAD_JCLASS_FROM_DB parameter */
    private void initClassLoader() {
	boolean loadJClassFromDB = 0 < Configuration.getConfig().getIntParam("LOAD_JCLASS_FROM_DB", 0);
	if (loadJClassFromDB) {
	    _sclassLoader = "com.brivanex.activation.jinterpreter.JProcessorDBClassLoader";
	} else {
	    _sclassLoader = "com.brivanex.activation.jinterpreter.JProcessorFileClassLoader";
	}
    }

    /**
     * Prefixes className with the default package and looks for it on the list of
     * already loaded classes. If not found, creates a new ClassLoader object and tries
     * to resolve the class. If the class is resolved by the class loader object,
     * inserts it into the internal list of classes.
     * Returns the selected or resolved class, or throws one of the class-related exceptions.
     * @param className
     */
	
	public Class getClass(String className) 
	    throws java.lang.ClassNotFoundException, java.lang.InstantiationException,
			 java.lang.IllegalAccessException
    {
	String classFullName = f_package + className;
	Class newClass;
	java.lang.ClassLoader loader;
	
	newClass = findLoadedClass(classFullName);

	if (newClass == null) {
	    // The invoked class was not yet loaded. Resolve using a specific classloader.
	    Diagnostic.diag(Diagnostic.LOW, this, "Creating new instance of class " + classFullName);
	    loader = (java.lang.ClassLoader) (Class.forName(_sclassLoader).newInstance());
	    newClass = Class.forName(classFullName, true, loader);
	    putClass(classFullName, newClass);  // will put it into the right hashtable
	} else {
	    Diagnostic.diag(Diagnostic.LOW, this, "Retrieving cached class " + classFullName);
	}
	return newClass;
    }


    /**
     * Looks for the className (full name) on the list of already loaded classes.
     * If found, returns true.
     * @param className  string containing name of the class  to look for
     */
	
	public boolean hasClass(String className) {
			
	    if (loadedClasses.containsKey(className)) {
		return true;
	    }

	    if (loadedJProcClasses.containsKey(className)) {
		return true;
	    }
			
	    return false;
	}

    /** store c into the loadedClasses hashtable under the name name.
     * Stores references to both JProcessor classes and others. */

    public void putClass(String name, Class c) {
	if (null == c) return;
	if (isJProcessor(c)) {
	    loadedJProcClasses.put(name, c);
	} else {
	    loadedClasses.put(name, c);
	}
    }

    /**
     * Looks for the className (full name) on the list of already loaded classes.
     * If found, returns the Class. If not, returns null.
     * @param className  string containing name of the class  to look for
     */

    private Class findLoadedClass(String className) {
	Class newClass;
	
	newClass = (Class) loadedClasses.get(className);

	    if (newClass == null) {
		newClass = (Class) loadedJProcClasses.get(className);
	    }
	return newClass;
    }

    /**
     * Looks for the className (full name) on the list of already loaded classes.
     * If found, returns true if the class is a subclass of JProcessor.<br/>
     * All classes maintained in loadedClasses are not JProcessor classes. The corresponding
     * Class object can be examined for this property.<br/>
     * Classes maintained in loadedJProcClasses can be examined for being JProcessor classes.<br/>
     * @param className  string containing name including package of the class to look for
     * @return true if the class extends JProcessor
     */
	
    private boolean isJProcessor(String className) {
	Class cls = findLoadedClass(className);
	return isJProcessor(cls);
    }

    private boolean isJProcessor(Class cls) {
	Class p = cls;
	while (p != null) {
	    if (p == com.brivanex.activation.jinterpreter.JProcessor.class) {
		return true;
	    }
	    p = p.getSuperclass();
	}
	return false;
    }

    public synchronized void refresh(String className) {

	className = f_package + className;

	if (loadedJProcClasses.containsKey(className) && isJProcessor(className)) {
	    loadedJProcClasses.remove(className);
	    System.gc();
	    Diagnostic.diag(Diagnostic.LOW, this, "Removed class " + className + " from loaded classes");
	}
    }

    public synchronized void refreshAll() {

	loadedJProcClasses.clear();
	System.gc();
    }
}

// End of ClassManager .java
