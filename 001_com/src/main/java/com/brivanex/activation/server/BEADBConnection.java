/*
 * Hands out JDBC connections from DataSources found by JNDI, keyed by a logical name. A shared
 * static property map, set by the constructor, gives each name's JNDI name and the optional
 * context settings. Looked-up DataSources are cached in a static map; getDBConnection is
 * synchronized and drops a name's cache entry whenever getting a connection fails, so the next
 * call looks it up again.
 */
package com.brivanex.activation.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public final class BEADBConnection {
	
	private static HashMap m_props = null;

	/**
	 * Replaces the static map for every caller; it must run before getProperty or getDBConnection,
	 * and the argument must be a HashMap or the cast throws.
	 */
	public BEADBConnection(Map props) {
		m_props = (HashMap)props;
	}
	
	public static String getProperty(String prop) {
		return (String)m_props.get(prop);
	}
	
	private static HashMap m_dsources = new HashMap();
	
	/**
	 * Example: dsname "MAIN" with props MAIN=jdbc/mainDS looks up jdbc/mainDS once, then serves it
	 * from m_dsources.
	 */
	private static DataSource getDataSource(String dsname) throws Exception {

		DataSource ds = (DataSource)m_dsources.get(dsname);
		if (ds != null) return ds;
		
		// try to load it
		String dsJndi = (String)m_props.get(dsname);
		if (dsJndi == null)
			throw new Exception("JNDI name for DATASOURCE[" + dsname + "] not provided.");

		// Only settings present in the map are passed, so InitialContext uses its defaults for the
		// others.
		Hashtable props = new Hashtable();

		String contextFactory = (String)m_props.get("INITIAL_CONTEXT_FACTORY");
		if (null != contextFactory)
			props.put (Context.INITIAL_CONTEXT_FACTORY, contextFactory);

		String providerUrl = (String)m_props.get("PROVIDER_URL");
		if (null != providerUrl)
			props.put (Context.PROVIDER_URL, providerUrl);

		String wl_user = (String)m_props.get("SECURITY_PRINCIPAL");
		if (null != wl_user)
			props.put (Context.SECURITY_PRINCIPAL, wl_user);

		String wl_password = (String)m_props.get("SECURITY_CREDENTIALS");
		if (null != wl_password)
			props.put (Context.SECURITY_CREDENTIALS, wl_password);

		Context initialContext = new InitialContext(props);

		ds = (DataSource)initialContext.lookup(dsJndi);
		initialContext.close();
		
		// Cached only after a lookup succeeds.
		m_dsources.put(dsname, ds);
		
		return ds;
	}
	
    public static synchronized Connection getDBConnection(String dsname) throws SQLException {
        try {
            if ( dsname == null )
                throw new SQLException("null parameter passed...");

            return getDataSource(dsname).getConnection();
        } catch (Exception ne) {
            // Removes a DataSource that may be stale; the original error is kept as the cause of
            // the SQLException.
            try {
                m_dsources.remove(dsname);
            } catch (Exception e) {
            }

           SQLException exx = new SQLException(ne.getMessage());
           exx.initCause( ne );
            throw exx;
        }
    }
}
