/*
 * Loads classes for the interpreter from a comma-separated list of URLs read from the
 * JINTERP_CLASSPATH system property. Each class is first looked up in the shared class manager
 * from JInterp. If absent, the first class this instance resolves has its bytes read from the URLs
 * by hand and is defined here, and later classes go through a URLClassLoader held in a static
 * field and shared by all instances. Every class loaded this way is stored back in the class
 * manager, so later lookups for that name return the cached class.
 */
package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.Diagnostic;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;

/**
 * This class loads Java classes from jar files (via http protocol also possible) 
 * as specified in the JINTERP_CLASSPATH system property.
 */
public class JProcessorFileClassLoader extends java.net.URLClassLoader
{

    private static final String fileID =
        "@(#) $" + "Id" + "$";

    /** classloader instance */
    private static ClassLoader _classLoader = null;

    /** first class loaded by this classloader */
    private Class _instance;

    /**
     * Uses the URLs from the property. Only the first instance ever built creates the static
     * shared loader, so later instances reuse it even if their URLs differ.
     */
    public JProcessorFileClassLoader()
    {
        super(JProcessorFileClassLoader.readURLs());
        if (_classLoader == null) 
            _classLoader = new URLClassLoader(getURLs());
    }

    /**
     * Same as the no-argument constructor but with caller-supplied URLs, which also seed the
     * shared loader if it does not exist yet.
     */
    public JProcessorFileClassLoader(URL[] urls)
    {
        super(urls);
        if (_classLoader == null)
            _classLoader = new URLClassLoader(getURLs());
    }

    /**
     * Returns a plain URLClassLoader, not an instance of this class, with the system class loader
     * as parent, so system classes resolve there before the property URLs are searched.
     */
    public static java.lang.ClassLoader newInstance()
    {
        return new URLClassLoader(JProcessorFileClassLoader.readURLs(),
                                  // First use it to find system class
                                  ClassLoader.getSystemClassLoader());

    }

    /**
     * Retrieves URLs from the system properties
     */
    private static URL[] readURLs()
    {
        String jedd_urls = System.getProperty("JINTERP_CLASSPATH");
        // With the property unset, a single default jar URL is used.
        if (jedd_urls == null)
        {
            jedd_urls = "jar:http://localhost/dummy.jar!/";
        }

        // Tokens are split on commas only, so spaces around entries stay part of the URL; empty
        // tokens are skipped by StringTokenizer.
        java.util.StringTokenizer jedd_tkns = new java.util.StringTokenizer(jedd_urls, ",");
        java.util.ArrayList urls = new java.util.ArrayList();
        try
        {
            while (jedd_tkns.hasMoreElements())
                urls.add(new URL(jedd_tkns.nextToken()));
        }
        catch (MalformedURLException ex)
        {
            System.err.println("JProcessorFileClassLoader ERROR: " + ex);
            // One malformed entry discards the whole list; the caller receives null rather than
            // the well-formed URLs.
            return null;
        }
        return (URL[]) urls.toArray(new URL[0]);
    }

    /**
     * Loads class from the jar or http url
     */
    protected java.lang.Class findClass(java.lang.String name)
        throws java.lang.ClassNotFoundException
    {

        Diagnostic.diag(Diagnostic.LOW, this, "Loading class " + name);

        // The prefix test below is a raw string match, so any name starting with "java" (including
        // javax.*) or "org" is refused, as are the framework's own classes.
        Class result = null;

        // System and framework classes are not loaded by this classloader
        if (name.startsWith("java") || name.startsWith("org") ||
	    name.startsWith("com.brivanex.activation")) {
            String err = "JProcessorFileClassLoader ERROR: Cannot load system class [" + name + "]";
            Diagnostic.diag(Diagnostic.LOW, this, err);
            throw new ClassNotFoundException(err);
	}

	try {
	    // Cache hit returns the class defined earlier, under whichever loader defined it; lookup
	    // errors become ClassNotFoundException.
	    if (JInterp.getClassManager().hasClass(name)) {
		Diagnostic.diag(Diagnostic.LOW, this, "Returning already loaded class [" + name + "]");
		return JInterp.getClassManager().getClass(name);
	    }
	} catch (Exception ex) {
            String err = "JProcessorFileClassLoader ERROR: "
                         + "Could not retrieve already loaded class "
                         + "[" + name + "] because of " + ex;
            Diagnostic.diag(Diagnostic.LOW, this, err);
            throw new ClassNotFoundException(err);
	}

        // Only the first class resolved by this instance is read byte-by-byte and defined here;
        // every later name is delegated to the shared static loader.
        if (_instance == null) {
            result = customLoadClass(name);
            _instance = result;
        } else {
            result = _classLoader.loadClass(name);
        }
        JInterp.getClassManager().putClass(name, result);

        Diagnostic.diag(Diagnostic.LOW, this, "URL loaded class[" + name + "]");

        return result;
    }

    private Class customLoadClass(String name) throws ClassNotFoundException {

        byte[] classBytes = null;
        int len;

        URL jarURL = null;
        String path = null;
        URLConnection urlConn = null;
        InputStream in = null;

        load:
        try {

	    for (int i=0; i < getURLs().length; i++ ) {

		URL u = getURLs()[i];
		path = u.toExternalForm().concat(name.replace('.', '/').concat(".class"));
		jarURL = new URL(path);

		urlConn = jarURL.openConnection();
		urlConn.setUseCaches(false);
		urlConn.setDefaultUseCaches(false);
		urlConn.setAllowUserInteraction(false);
		urlConn.setDefaultAllowUserInteraction(false);
 
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);

		try {
		    // URLs that return no content or fail to open are skipped in favour of the next one.
		    if (urlConn.getContent() == null) 
			continue;
		} catch (IOException e) {
		    continue;
		}
		in = urlConn.getInputStream();

		len = urlConn.getContentLength();
		// With a known length the loop reads until exactly that many bytes arrive; an early end of
		// stream is an IOException.
		if (len != -1) {
		    classBytes = new byte[len];
		    while (len > 0) {
			int n = in.read(classBytes, classBytes.length - len, len);
			if (n == -1) { throw new IOException("unexpected EOF"); }
			len -= n;
		    }
		} else {            // Length unknown: read into a growing buffer
		    // Starts at 1024 bytes and doubles when full. For a 1500-byte class, total hits 1024,
		    // the buffer grows to 2048, the remaining 476 bytes arrive, and the array is trimmed
		    // to 1500.
		    classBytes = new byte[1024];
		    int total = 0;
		    while ((len = in.read(classBytes, total, classBytes.length - total)) != -1) {
			total += len;
			if (total >= classBytes.length) {
			    byte[] tmp = new byte[total * 2];
			    System.arraycopy(classBytes, 0, tmp, 0, total);
			    classBytes = tmp;
			}
		    }
		    if (total != classBytes.length) {
			byte[] tmp = new byte[total];
			System.arraycopy(classBytes, 0, tmp, 0, total);
			classBytes = tmp;
		    }
		}
		// Leaves the labeled try block, skipping the not-found throw below.
		break load;
	    }
	    // Reached only when no URL produced content.
	    throw new ClassNotFoundException(name);

        } catch (IOException ex) { 
            throw new ClassNotFoundException(name, ex); 
	} finally {

            // Only the stream of the URL that was read is open here; a close failure is ignored.
            try {
	        if (in != null) 
                    in.close();
            } catch (IOException ex) {
	    }
        }

        return defineClass(name, classBytes, 0, classBytes.length);
    }
}
