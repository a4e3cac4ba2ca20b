/*
 * Starts a server application that copies database settings from a properties file into system
 * properties, builds three Oracle connection pools named SARM, NEP and CTRL, looks up its listener
 * port in the CTRL database and starts a JInterpListener on that port. Static helpers let other
 * code borrow pooled connections, refresh a pool, and call stored functions that return a status
 * code and a cursor through execDB, retrying recoverable failures up to the configured count.
 * Three bounded, synchronized maps cache stored-function lookups for user-defined exit types,
 * compatible exit types and NE string substitutions, keyed by the joined query parameters.
 * initialize must run before applMain, because it sets the retry count and sleep that every retry
 * loop uses, and the caches exist only once a JInterp has been constructed.
 */
package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.db.DatabaseOraclePoolConnection;
import com.brivanex.activation.jinterpreter.config.ConfigLogger;
import com.brivanex.activation.server.ASCAppl;
import com.brivanex.activation.server.Configuration;
import com.brivanex.activation.server.Diagnosis;
import com.brivanex.activation.server.Diagnostic;
import com.brivanex.activation.util.CSF;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class JInterp extends ASCAppl {

    private static final String RELEASE = "@RELEASE@";
    private static final String VERSION = "@VERSION@";
    private static final String KEY = "ASAP";
    /**
     * Set by initialize and handed out through the static getters; null until then.
     */
    private static ClassManager _classManager = null;
    private static ConnectionManager _connectionManager = null;
    /**
     * Each pool is null until initDBPools builds it, and stays null if its setup fails, so
     * getDBConnection or refreshDBConnection for that name then throws NullPointerException.
     */
    private static DatabaseOraclePoolConnection sarmdb_pool = null;
    private static DatabaseOraclePoolConnection nepdb_pool = null;
    private static DatabaseOraclePoolConnection ctrldb_pool = null;
    /**
     * Read in initialize from RPC_RETRY_COUNT with a default of 5; until then it is 0, so every
     * retry loop runs zero times.
     */
    private static int MAX_DB_RETRY;
	/**
	 * Pause in milliseconds passed straight to Thread.sleep between attempts, read from
	 * RPC_RETRY_SLEEP with a default of 9.
	 */
	private static int RETRY_SLEEP;

    public JInterp() {

        // The caches are static but built here, so each new JInterp replaces them with empty maps;
        // a lookup before any construction hits a null map.
        userDefinedExitTypes = Collections.synchronizedMap(new LinkedHashMap() {

            private static final int MAX_ENTRIES = 1000;

            // LinkedHashMap calls this after each put, and returning true drops the eldest entry;
            // with the default insertion order the map keeps at most 1000 keys, e.g. the 1001st
            // put evicts the first key stored.
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > MAX_ENTRIES;
            }
        });
        compatUserDefinedExitTypes = Collections.synchronizedMap(new LinkedHashMap() {

            private static final int MAX_ENTRIES = 1000;

            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > MAX_ENTRIES;
            }
        });
        userDefinedNEStringSubstitutionTypes = Collections.synchronizedMap(new LinkedHashMap() {

            private static final int MAX_ENTRIES = 1000;

            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > MAX_ENTRIES;
            }
        });
    }

    /**
     * Reads the RELEASE and VERSION system properties at call time, giving "No Release/No Version"
     * when neither is set.
     */
    public String getVersion() {
        return System.getProperty("RELEASE", "No Release") + "/" + System.getProperty("VERSION", "No Version");
    }

    /**
     * Must complete before applMain: it creates the managers and loads the retry settings that
     * getListenerPort and execDB loop on.
     */
    public void initialize() {
        super.initialize(false);
        _connectionManager = new ConnectionManager();
        _classManager = new ClassManager();
        ResponseHandlerManager.createResponseHandlerManager();
        Diagnostic.diag(Diagnostic.PROG, this, "Starting logger...");
        ConfigLogger.init(this.getClass(), System.getProperty("SERVER_NAME", "JNEP"));
        MAX_DB_RETRY = Configuration.getConfig().getIntParam("RPC_RETRY_COUNT", 5);
		RETRY_SLEEP = Configuration.getConfig().getIntParam("RPC_RETRY_SLEEP", 9);
    }

    public void applMain() {
        JInterpListener jinterp;
		int port = 0;
        try {
			// Pool setup errors are only logged here, so startup goes on to the port lookup; if
			// the CTRL pool is missing that lookup throws, the catch below logs it and the
			// listener is not started.
			initDBPools();
		} catch (Exception e) {
			Diagnostic.diag(Diagnostic.PROG, null, e);
		}
		
        try {
       		port = getListenerPort();
       		// A port of 0 means no matching row, a failed query or exhausted retries; the listener
       		// is then not started and applMain simply returns.
       		if(port <= 0) {
			Diagnostic.diag(Diagnostic.PROG, null, "PORT not configured in tbl_listeners. exiting...");
			} else {
				Diagnostic.diag(Diagnostic.LOW, null, "PORT_NO " + port);
				jinterp = new JInterpListener(port);
        		jinterp.start();
			}
        } catch (Exception e) {
            Diagnostic.diag(Diagnostic.PROG, null, "Exception " + e + ". Connot start JInterpListener. exiting...");
			Diagnostic.diag(Diagnostic.PROG, null, e);
        }

    }


    public void exitHandler() {
		System.out.println("JInterp.exitHandler() : Closing DB Pools ...");
		// Any exception from closing is discarded so shutdown continues.
		try {
			sarmdb_pool.close();
			nepdb_pool.close();
			ctrldb_pool.close();
			ResponseHandlerManager.terminate();
		} catch(Exception ex) {}
    }

    public static ClassManager getClassManager() {
        return _classManager;
    }

    public static ConnectionManager getConnectionManager() {
        return _connectionManager;
    }

	static public int getDBRetryCount() {
		return MAX_DB_RETRY;
	}
	static public int getDBRetrySleep() {
		return RETRY_SLEEP;
	}


    /**
     * Name matching ignores case; an unknown name yields null rather than an exception. Each call
     * borrows a connection that the callers in this class close in a finally block when done.
     */
    public static Connection getDBConnection(String dbname) throws SQLException {
        if(dbname.equalsIgnoreCase("SARM"))
			return sarmdb_pool.getConnection( );
        if(dbname.equalsIgnoreCase("NEP"))
			return nepdb_pool.getConnection( );
        if(dbname.equalsIgnoreCase("CTRL"))
			return ctrldb_pool.getConnection( );

		return null;
    }

    /**
     * Unknown names are ignored. Retry loops call this after a recoverable failure so the next
     * attempt draws from a refreshed pool.
     */
    public static void refreshDBConnection(String dbname) {
        if(dbname.equalsIgnoreCase("SARM"))
			sarmdb_pool.refresh();
        else if(dbname.equalsIgnoreCase("NEP"))
			nepdb_pool.refresh();
        else if(dbname.equalsIgnoreCase("CTRL"))
			ctrldb_pool.refresh();
    }

    public static Connection getDBConnection() throws SQLException {
        // Defaults to the NEP pool.
        return getDBConnection("NEP");
    }


	/**
	 * Looks up this server's port in tbl_listeners on the CTRL database, returning 0 when there is
	 * no row, a non-recoverable SQL error occurs, or the retries run out.
	 */
	private int getListenerPort( ) {
    
		final String SELECT_PORT_STATEMENT = "select host_name, port from tbl_listeners where srv_name = ? and listener_name = ?";
    	
    	Connection conn = null;
    	PreparedStatement ps_select = null;
		int   port = 0;
		String host_name = "";
		ResultSet rs = null;

		String applName = System.getProperty ("SERVER_NAME", "anonymous");
        // Drops the first character of SERVER_NAME, e.g. "JNEP" gives srv_name "NEP" and
        // listener_name "NEP_jlistener"; the default "anonymous" gives "nonymous".
        String srv_name = applName.substring(1, applName.length());
		String listener_name = srv_name + "_jlistener";

        Diagnostic.diag(Diagnostic.LOW, null, "srv_name " + srv_name + " listener name " + listener_name);

		int retry_num = 0;
		// Post-increment: with MAX_DB_RETRY 5 the body runs for retry_num 1 to 5, and the check in
		// the recoverable catch sees 5 on the last try and returns instead of sleeping.
		while (retry_num++  < MAX_DB_RETRY) {


			try {
				conn = getDBConnection( "CTRL" );
				// getDBConnection returns null only for an unknown name; it is turned into an
				// SQLException here, which ends the lookup with port 0.
				if ( conn == null ) {
					throw new SQLException ("Could not connect to the control server database");
				}
				if(ps_select == null)
					ps_select = conn.prepareStatement ( SELECT_PORT_STATEMENT );
				ps_select.setString (1, srv_name);
				ps_select.setString (2, listener_name);
                                
				rs = ps_select.executeQuery();
				// Only the first matching row is used; host_name is read but only the port is
				// returned.
				if (rs.next()) {
					host_name = rs.getString(1);
					port = rs.getInt(2);
				} else {
					Diagnostic.diag(Diagnostic.LOW, null, "No matching port  " + listener_name + " found in database(tbl_listeners), name " + listener_name);
				}
				// The finally block still runs and closes the result set, statement and connection
				// before this return takes effect.
				return port;
			} catch (SQLRecoverableException ex) {
				if (retry_num < MAX_DB_RETRY){
				    Diagnostic.diag(Diagnostic.PROG, null, ex);
					try { Thread.sleep(RETRY_SLEEP); } catch(Exception e){}
				} else {
					Diagnostic.diag(Diagnostic.SANE, null, "SQLException getListenerPort  Failed after "+MAX_DB_RETRY);
					return port;
				}
			} catch (SQLException ex) {
				Diagnostic.diag(Diagnostic.PROG, null, "SQLException " + ex );
				Diagnostic.diag(Diagnostic.PROG, null, ex);
				return port;
			} finally {

				if ( rs != null ) try { rs.close(); } catch ( SQLException ex ) {}
				// the statement belongs to the closed connection, so prepare a new one on retry
				if ( ps_select != null ) { try { ps_select.close(); } catch ( SQLException ex ) {} ps_select = null; }
				if ( conn != null ) try { conn.close(); } catch ( SQLException ex ) {}
			}
			// Reached only after a recoverable failure with retries left; every other path has
			// already returned.
			refreshDBConnection("CTRL");
		}
        return port;

 
    }

	/**
	 * Carries the connection and statement that execDB opens, so a caller can read the returned
	 * cursor through them first and close both afterwards.
	 */
	protected static class ExecDBParams {
		public	Connection dbcon = null;
		public	CallableStatement dbstmt = null;

		protected ExecDBParams(Connection dbcon, CallableStatement dbstmt) {
			this.dbcon = dbcon;
			this.dbstmt = dbstmt;
		}
	}



    /**
     * One row of SSP_query_err_type; the search pattern is compiled once here, and an invalid
     * regex throws PatternSyntaxException, an unchecked exception that propagates past the
     * callers' SQL catch blocks.
     */
    protected static class UserDefinedExitType {
        protected String userType = null;
        protected String baseType = null;
        protected String description = null;
        protected Pattern searchPattern = null;

        protected UserDefinedExitType(String userType, String baseType, String description, String searchPattern) {
            this.userType = userType;
            this.baseType = baseType;
            this.description = description;
            this.searchPattern = Pattern.compile(searchPattern);
        }
    }

    /**
     * One row of SSP_query_err_type_compat, or a built-in exit name mapped to itself by
     * getExitMap.
     */
    protected static class CompatUserDefinedExitType {
        protected String userType = null;
        protected String baseType = null;
        protected String description = null;

        protected CompatUserDefinedExitType(String userType, String baseType, String description) {
            this.userType = userType;
            this.baseType = baseType;
            this.description = description;
        }

    }

    /**
     * One row of SSP_query_ne_strsub; only the match side is compiled, while the replacement stays
     * a plain string.
     */
    protected static class UserDefinedNEStringSubstitutionType {
        protected String strsubType = null;
        protected String description = null;
        protected Pattern neStrPattern = null;
		protected String neReplacePattern = null;

        protected UserDefinedNEStringSubstitutionType(String strsubType, String description, String neStrPattern, String neReplacePattern) {
            this.strsubType = strsubType;
            this.description = description;
            this.neStrPattern = Pattern.compile(neStrPattern);
			this.neReplacePattern = neReplacePattern;
        }
    }
    
    /**
     * The synchronized wrappers make each get and put atomic, but a lookup and its later put are
     * separate calls, so two threads missing the same key may both query the database and the
     * later put wins.
     */
    private static Map userDefinedExitTypes = null;
    private static Map compatUserDefinedExitTypes = null;
    private static Map userDefinedNEStringSubstitutionTypes = null;

    /**
     * Returns the UserDefinedExitType rows for the context, or null when the query finds none or
     * fails; only non-empty lists are cached, so a context without rows is queried again on every
     * call.
     */
    protected static List getUserDefinedExitMapCollection(String csdl, String asdl, String neVendor, String techType, String sftwrLoad, Object caller) {
		String[] pars = {csdl, asdl, neVendor, techType, sftwrLoad};
		StringBuffer key = new StringBuffer ();
		// Nulls become a single space and the values are joined with no separator, e.g. ("ADD",
		// null, "V", "T", "S") gives the key "ADD VTS".
		for (int i=0; i<pars.length; i++)  key.append ( (pars[i] == null) ? " " : pars[i]); 

        Object result = userDefinedExitTypes.get(key.toString());
       	if (result == null) {

			int retry_num = 0;
			// Each pass can run execDB's own retry loop, so with MAX_DB_RETRY 5 a persistent
			// recoverable failure may reach up to 25 stored-function calls.
			while (retry_num++< MAX_DB_RETRY) {
				ExecDBParams params = new ExecDBParams(null, null);
				try {
					List userTypesList = new LinkedList();
					// The result set is read through the statement and connection held in params,
					// which stay open until the finally block below.
					ResultSet results = execDB(params, "SARM", "SSP_query_err_type", pars, caller);
					String diagmessage = "Query result for User Defined Exit Type in the following context: CSDL_CMD = " +
						csdl + ", ASDL_CMD = " + asdl + ", VENDOR = " + neVendor + ", TECH = " + techType + ", SOFTWARE = " + sftwrLoad;

					Diagnosis.diag(Diagnosis.LOW, caller, diagmessage);

					// results is null when execDB returns without a cursor, such as on error code
					// 100.
					while (results != null && results.next()) {
						UserDefinedExitType userDefinedExitType = new UserDefinedExitType(results.getString(1), results.getString(2), results.getString(3), results.getString(4));
						userTypesList.add(userDefinedExitType);
							
						diagmessage = userDefinedExitType.userType + " " + userDefinedExitType.baseType + " " + userDefinedExitType.description + " " + userDefinedExitType.searchPattern.pattern();
						Diagnosis.diag(Diagnosis.LOW, caller, diagmessage);
					}

					if (userTypesList.size() > 0) {
						userDefinedExitTypes.put(key.toString(), userTypesList);
						result = userTypesList;
					}

					// Leaves the retry loop after any completed query, including one with no rows.
					break;

				} catch(SQLRecoverableException ex) {
					if (retry_num < MAX_DB_RETRY){
						Diagnostic.diag(Diagnostic.PROG, caller, ex);
						try { Thread.sleep(RETRY_SLEEP); } catch(Exception e){}
					} else {
						Diagnostic.diag(Diagnostic.SANE, caller, "Error: RPC SSP_query_err_type Failed after " + MAX_DB_RETRY);
						break;
					}
				} catch(SQLException ex) {
					Diagnostic.diag(Diagnostic.PROG, caller, "SQLException " + ex );
					Diagnostic.diag(Diagnostic.PROG, caller, ex);
					break;
				} finally {
					// Runs on every pass, including after break; the nested finally clears each
					// field even when close throws or the field was never set.
					try { params.dbstmt.close(); } catch(Exception e){} finally { params.dbstmt = null; }
					try { params.dbcon.close(); } catch(Exception e){} finally { params.dbcon = null; }
				}
				// Reached only after a recoverable failure with retries left, so the next pass
				// uses a refreshed SARM pool.
				refreshDBConnection("SARM");
			}
		}
        return (List)result;
    }

    /**
     * Maps a user exit name for an ASDL command to a CompatUserDefinedExitType; returns null when
     * the database has no row or the query fails.
     */
    protected static CompatUserDefinedExitType getExitMap(String userExit, String asdl, Object caller) {

		String[] pars = {userExit, asdl};
		StringBuffer key = new StringBuffer ();
		for (int i=0; i<pars.length; i++)  key.append ( (pars[i] == null) ? " " : pars[i]); 

        CompatUserDefinedExitType result = (CompatUserDefinedExitType) compatUserDefinedExitTypes.get(key.toString());

       	// The eight built-in exit names map to themselves with an empty description; they never
       	// reach the database and are rebuilt on each call rather than cached.
       	if (result == null && (userExit.equals("SUCCEED") || userExit.equals("FAIL") || userExit.equals("RETRY") || userExit.equals("MAINTENANCE") ||
                                   userExit.equals("SOFT_FAIL") || userExit.equals("DELAYED_FAIL") ||
                                   userExit.equals("RETRY_DIS") || userExit.equals("STOP"))) {
			result = new CompatUserDefinedExitType(userExit, userExit, "");
		}

		if (result == null) {

			int retry_num = 0;
			while (retry_num++< MAX_DB_RETRY) {
				ExecDBParams params = new ExecDBParams(null, null);
				try {
					ResultSet results = execDB(params, "SARM", "SSP_query_err_type_compat", pars, caller);
					String diagmessage = "Query result for User Defined Exit Type in the following context: User_exit_type = " + userExit + ", ASDL_CMD = " + asdl;

					Diagnosis.diag(Diagnosis.LOW, caller, diagmessage);

					// Only the first row is used and only a found row is cached, so an unknown
					// exit name is queried again on each call.
					if (results != null && results.next()) {
						CompatUserDefinedExitType compatUserDefinedExitType = new CompatUserDefinedExitType(results.getString(1), results.getString(2), results.getString(3));
						diagmessage = compatUserDefinedExitType.userType + " " + compatUserDefinedExitType.baseType + " " + compatUserDefinedExitType.description;
						Diagnosis.diag(Diagnosis.LOW, caller, diagmessage);
						compatUserDefinedExitTypes.put(key.toString(), compatUserDefinedExitType);
						result = compatUserDefinedExitType;
					}
					break;

				} catch(SQLRecoverableException ex) {
					if (retry_num < MAX_DB_RETRY){
						Diagnostic.diag(Diagnostic.PROG, caller, ex);
						try { Thread.sleep(RETRY_SLEEP); } catch(Exception e){}
					} else {
						Diagnostic.diag(Diagnostic.SANE, caller, "Error: RPC SSP_query_ne_strsub Failed after " + MAX_DB_RETRY);
						break;
					}
				} catch(SQLException ex) {
					Diagnostic.diag(Diagnostic.PROG, caller, "SQLException " + ex );
					Diagnostic.diag(Diagnostic.PROG, caller, ex);
					break;
				} finally {
					try { params.dbstmt.close(); } catch(Exception e){} finally { params.dbstmt = null; }
					try { params.dbcon.close(); } catch(Exception e){} finally { params.dbcon = null; }
				}
				refreshDBConnection("SARM");
			}
		}
		return result;
    }

    /**
     * Unlike the exit-type lookup, a completed query with no rows caches the immutable
     * Collections.EMPTY_LIST so later calls for that key skip the database, and a failed query
     * also returns that empty list rather than null.
     */
    protected static List getUserDefinedNEStringSubstitutionCollection(String csdl, String asdl, String neVendor, String techType, String sftwrLoad, Object caller) {

		String[] pars = {csdl, asdl, neVendor, techType, sftwrLoad};
		StringBuffer key = new StringBuffer ();
		for (int i=0; i<pars.length; i++)  key.append ( (pars[i] == null) ? " " : pars[i]); 

        List result = (List) userDefinedNEStringSubstitutionTypes.get(key.toString());
       if (result == null) {
			result = Collections.EMPTY_LIST;

			int retry_num = 0;
			while (retry_num++< MAX_DB_RETRY) {
				ExecDBParams params = new ExecDBParams(null, null);
				try {
					List neStrSubTypesList = new LinkedList();
					ResultSet results = execDB(params, "SARM", "SSP_query_ne_strsub", pars, caller);

					String diagmessage = "Query result for User Defined NE String Substitution Types in the following context: CSDL_CMD = " +
						csdl + ", ASDL_CMD = " + asdl + ", VENDOR = " + neVendor + ", TECH = " + techType + ", SOFTWARE = " + sftwrLoad;
					Diagnosis.diag(Diagnosis.LOW, caller, diagmessage);

					while (results != null && results.next()) {
						UserDefinedNEStringSubstitutionType neStrSubType = new UserDefinedNEStringSubstitutionType(results.getString(1), results.getString(2), results.getString(3), results.getString(4));
						neStrSubTypesList.add(neStrSubType);

						diagmessage = neStrSubType.strsubType + " " + neStrSubType.description + " " + neStrSubType.neStrPattern.pattern() + " " + neStrSubType.neReplacePattern;
						Diagnosis.diag(Diagnosis.LOW, caller, diagmessage);
					}

					if (neStrSubTypesList.size() > 0) 
						result = neStrSubTypesList; 

					userDefinedNEStringSubstitutionTypes.put(key.toString(), result);

				
					break;

				} catch(SQLRecoverableException ex) {
					// With retries left it sleeps and starts the next pass; on the last attempt it
					// only logs, and the loop ends by its own condition.
					if (retry_num < MAX_DB_RETRY){
						Diagnostic.diag(Diagnostic.PROG, caller, ex);
						try { Thread.sleep(RETRY_SLEEP); } catch(Exception e){}
						continue;
					} else {
						Diagnostic.diag(Diagnostic.SANE, caller, "Error: RPC SSP_query_ne_strsub Failed after " + MAX_DB_RETRY);
					}
				} catch(SQLException ex) {
					Diagnostic.diag(Diagnostic.PROG, caller, "SQLException " + ex );
					Diagnostic.diag(Diagnostic.PROG, caller, ex);
					break;
				} finally {
					try { params.dbstmt.close(); } catch(Exception e){} finally { params.dbstmt = null; }
					try { params.dbcon.close(); } catch(Exception e){} finally { params.dbcon = null; }
				}
			}
			// Runs once after the loop, on every cache miss, whether the query succeeded or not.
			refreshDBConnection("SARM");
		}
		return result;
    }

    /**
     * Calls a stored function that returns an integer status and a cursor, and hands back the
     * cursor while params keeps the open statement and connection for the caller to close after
     * reading.
     */
    protected static ResultSet execDB(ExecDBParams params, String db, String storeFunc, String[] pars, Object caller) throws SQLException {
		String SP_STATMENT = null;
		ResultSet retRS = null;

        if(db == null)
           	throw(new SQLException("No database specified for the stored func"));
        if(storeFunc == null)
           	throw(new SQLException("No strored function specified"));

        // Placeholder 1 is the return status, 2 the cursor, then one per parameter, e.g. two
        // parameters give "{ ? = call f(?,?,?) }" for a function f; with none it is "{ ? = call
        // f(?) }".
        if(pars == null || pars.length < 1) {
           	SP_STATMENT = "{ ? = call " + storeFunc + "(?) }";
        } else {
           	SP_STATMENT ="{ ? = call " + storeFunc + "(?";
			for (int i=0; i<pars.length; i++)
				SP_STATMENT += ",?";

			SP_STATMENT += ") }";
        }

       	// Closes anything left in params from an earlier use so reusing it does not leave a
       	// connection open.
       	try { if(params.dbstmt != null) params.dbstmt.close(); } catch(Exception e){} finally { params.dbstmt = null; }
       	try { if(params.dbcon != null) params.dbcon.close(); } catch(Exception e){} finally { params.dbcon = null; }

		int retry_num = 0;
		while (retry_num++< MAX_DB_RETRY) {
        	try {
           		// An unknown db name gives a null connection; the NullPointerException from
           		// prepareCall is rethrown by the last catch as an SQLException carrying only its
           		// message.
           		params.dbcon = getDBConnection(db);
           		params.dbstmt = params.dbcon.prepareCall(SP_STATMENT); 
        		params.dbstmt.registerOutParameter(1, java.sql.Types.INTEGER);
				params.dbstmt.registerOutParameter(2, oracle.jdbc.OracleTypes.CURSOR);
				// Input values start at index 3, after the two out parameters.
				for (int i=0; (pars!=null && i<pars.length); i++) 
        			params.dbstmt.setString((i+3), pars[i]);

           		params.dbstmt.execute();
        		retRS = (ResultSet) params.dbstmt.getObject(2);

				int retcode = params.dbstmt.getInt(1);

				// Negative statuses are logged; -2 is let through with its cursor, and any other
				// negative one becomes an SQLException with vendor code 0, which the catch below
				// rethrows at once without retry.
				if(retcode<0) {
					Diagnostic.diag(Diagnostic.SANE, caller, "RPC " + storeFunc + " return status = " + retcode);
					if(retcode != -2) {
						throw(new SQLException("RPC " + storeFunc + " return status = " + retcode));
				    }
				}
				// Success leaves the loop with params still open, skipping the close and refresh
				// at the end of the loop body.
				break;

			} catch (SQLRecoverableException ex ) {	
				// Sleeps and retries while attempts remain; on the last attempt the exception goes
				// to the caller, whose own loop may retry again.
				if (retry_num < MAX_DB_RETRY){ 
					try { Thread.sleep(RETRY_SLEEP); } catch(Exception e){}
				} else {
                	Diagnostic.diag(Diagnostic.SANE, caller, "Error: RPC " + storeFunc + " Failed after " + MAX_DB_RETRY + " Deadlock Retries.");
                	throw(ex);
				}
			   	
			} catch (SQLException ex) {
				// Vendor codes 60 and 3127 are retried like recoverable errors, code 100 returns
				// whatever cursor was read, possibly null, and every other code is rethrown at
				// once.
				if(ex.getErrorCode()==60 || ex.getErrorCode()==3127) {
					if (retry_num < MAX_DB_RETRY){
						try { Thread.sleep(RETRY_SLEEP); } catch(Exception e){}
					} else {
                		Diagnostic.diag(Diagnostic.SANE, caller, "Error: RPC " + storeFunc + " Failed after " + MAX_DB_RETRY + " Deadlock Retries.");
                		throw(ex);
					}
				} else if(ex.getErrorCode()==100) {
					Diagnostic.diag(Diagnostic.SANE, caller, "No Data returned for RPC " + storeFunc);
					return(retRS);
				} else {
	            	throw(ex);
				}

			} catch (Exception ex) {
            	// Any other exception loses its type and stack trace and is rethrown as an
            	// SQLException with the same message.
            	throw(new java.sql.SQLException (ex.getMessage ( )));
			}
           	// Reached only after a retryable failure: the failed statement and connection are
           	// closed and the pool refreshed before the next attempt replaces them in params.
           	try { params.dbstmt.close(); } catch(Exception e){}
           	try { params.dbcon.close(); } catch(Exception e){}
			refreshDBConnection(db);

       	}
       // Reached after a successful break, or with null when MAX_DB_RETRY is 0 or less and no
       // attempt is made.
       return(retRS);
       
    } 




    /**
     * Each pool is built in its own try block, so one failing pool leaves only that field null
     * without stopping the others.
     */
    private void initDBPools() {

        String url = null;
		String gurl = null;
		int gmin_con = 0;
		int gmax_con = 1;
		int min_con = 0;
		int max_con = 1;
        String tmp;
        InputStream is = null;
        String propFileName;
        long retry_interval = 10;

        try {
            Properties prop = new Properties();
            // The file is read from the ASAP_BASE directory; if it cannot be read the method
            // returns before any pool is created.
            propFileName = System.getProperty("ASAP_BASE") + 
                                System.getProperty("file.separator") + "ASAP.properties";
            is = new FileInputStream(propFileName);
            prop.load(is);
            is.close();

            Map.Entry e = null;
            for (Iterator i = prop.entrySet().iterator(); i.hasNext(); ) {
                e = (Map.Entry) i.next();
                // Entries with an empty key are skipped; every other entry overwrites any system
                // property of the same name.
                if(e.getKey() != null && !e.getKey().equals("")) {
                    System.setProperty((String) e.getKey(), (String) e.getValue());
                }
            }
        } catch (Exception e) {
            Diagnostic.diag(Diagnostic.PROG, null, e);
            return;
        } finally {
			try { is.close(); } catch(Exception ex) {}
		}

		try {
			// Global defaults for when no pool-specific setting exists: DB_CONNECT (empty string),
			// MIN_CON 0, MAX_CON 1 and CON_RETRY_INTERVAL 10; a non-numeric value stops parsing
			// there and the later values keep their initial settings.
			gurl = System.getProperty("DB_CONNECT", "");
    	    tmp = System.getProperty("MIN_CON", "0");
        	if (tmp != null)
				gmin_con = Integer.parseInt(tmp);

        	tmp = System.getProperty("MAX_CON", "1");
        	if (tmp != null)
                gmax_con = Integer.parseInt(tmp);

			tmp = System.getProperty("CON_RETRY_INTERVAL", "10");
			if (tmp != null)
				retry_interval = Integer.parseInt(tmp);
		} catch(Exception e) { Diagnostic.diag(Diagnostic.PROG, null, e); }


		String userID, passWD;
		String applName = System.getProperty ("SERVER_NAME", "anonymous");
        // Same first-character drop as getListenerPort, so the per-server keys below begin with
        // "NEP" when SERVER_NAME is "JNEP".
        String srv_name = applName.substring(1, applName.length());

		try {
        	// Lookup order, first found wins: <srv>_SARM_DB_CONNECT, then <srv>_DB_CONNECT, then
        	// SARM_DB_CONNECT, then the global DB_CONNECT; the MIN_CON and MAX_CON settings follow
        	// the same chain before falling back to the global values.
        	url = System.getProperty(srv_name + "_SARM_DB_CONNECT");
			if (url == null)
            	url = System.getProperty(srv_name + "_DB_CONNECT");

			if (url == null)
				url = System.getProperty("SARM_DB_CONNECT");

			if (url == null )
				url = gurl;

        	tmp = System.getProperty(srv_name + "_SARM_MIN_CON");
			if (tmp == null)
        		tmp = System.getProperty(srv_name + "_MIN_CON");

			if (tmp == null)
				tmp = System.getProperty("SARM_MIN_CON");

        	if (tmp != null)
				min_con = Integer.parseInt(tmp);
			else 
				min_con = gmin_con;

        	tmp = System.getProperty(srv_name + "_SARM_MAX_CON");
			if (tmp == null)
        		tmp = System.getProperty(srv_name + "_MAX_CON");

			if (tmp == null)
				tmp = System.getProperty("SARM_MAX_CON");

        	if (tmp != null)
				max_con = Integer.parseInt(tmp);
			else 
				max_con = gmax_con;

		    userID = System.getProperty("SARM_USER", "");
            // If getPassWD returns null, the trim below throws and the catch logs it, leaving
            // sarmdb_pool null.
            passWD = getPassWD(userID);
			passWD = passWD.trim();
			sarmdb_pool = new DatabaseOraclePoolConnection(userID, passWD, url, min_con, max_con, retry_interval);

            Diagnostic.diag(Diagnostic.PROG, null, "SARM server database connection pool created with " +
								"min_con=" + min_con + ", max_con=" + max_con);

        } catch (Exception e) {
            Diagnostic.diag(Diagnostic.PROG, null, "Exception " + e + ". " + "in creating SARM server database pool....");
            Diagnostic.diag(Diagnostic.PROG, null, e);
        }

		try {
        	// Same lookup chain as for SARM with NEP in the keys; a shared <srv>_DB_CONNECT,
        	// <srv>_MIN_CON or <srv>_MAX_CON applies to all three pools unless a pool-specific key
        	// overrides it.
        	url = System.getProperty(srv_name + "_NEP_DB_CONNECT");
			if (url == null)
            	url = System.getProperty(srv_name + "_DB_CONNECT");

			if (url == null)
				url = System.getProperty("NEP_DB_CONNECT");

			if (url == null )
				url = gurl;

        	tmp = System.getProperty(srv_name + "_NEP_MIN_CON");
			if (tmp == null)
        		tmp = System.getProperty(srv_name + "_MIN_CON");

			if (tmp == null)
				tmp = System.getProperty("NEP_MIN_CON");

        	if (tmp != null)
				min_con = Integer.parseInt(tmp);
			else 
				min_con = gmin_con;

        	tmp = System.getProperty(srv_name + "_NEP_MAX_CON");
			if (tmp == null)
        		tmp = System.getProperty(srv_name + "_MAX_CON");

			if (tmp == null)
				tmp = System.getProperty("NEP_MAX_CON");

        	if (tmp != null)
				max_con = Integer.parseInt(tmp);
			else 
				max_con = gmax_con;

		    userID = System.getProperty("NEP_USER", "");
            passWD = getPassWD(userID);
			passWD = passWD.trim();
			nepdb_pool = new DatabaseOraclePoolConnection(userID, passWD, url, min_con, max_con, retry_interval);

            Diagnostic.diag(Diagnostic.PROG, null, "NEP server database connection pool created with " +
								"min_con=" + min_con + ", max_con=" + max_con);

        } catch (Exception e) {
            Diagnostic.diag(Diagnostic.PROG, null, "Exception " + e + ". " + "in creating NEP server database pool....");
            Diagnostic.diag(Diagnostic.PROG, null, e);
        }


		try {
        	// Same chain again for the CTRL pool, which getListenerPort reads from.
        	url = System.getProperty(srv_name + "_CTRL_DB_CONNECT");
			if (url == null)
            	url = System.getProperty(srv_name + "_DB_CONNECT");

			if (url == null)
				url = System.getProperty("CTRL_DB_CONNECT");

			if (url == null )
				url = gurl;

        	tmp = System.getProperty(srv_name + "_CTRL_MIN_CON");
			if (tmp == null)
        		tmp = System.getProperty(srv_name + "_MIN_CON");

			if (tmp == null)
				tmp = System.getProperty("CTRL_MIN_CON");

        	if (tmp != null)
				min_con = Integer.parseInt(tmp);
			else 
				min_con = gmin_con;

        	tmp = System.getProperty(srv_name + "_CTRL_MAX_CON");
			if (tmp == null)
        		tmp = System.getProperty(srv_name + "_MAX_CON");

			if (tmp == null)
				tmp = System.getProperty("CTRL_MAX_CON");

        	if (tmp != null)
				max_con = Integer.parseInt(tmp);
			else 
				max_con = gmax_con;

		    userID = System.getProperty("CTRL_USER", "");
            passWD = getPassWD(userID);
			passWD = passWD.trim();
			ctrldb_pool = new DatabaseOraclePoolConnection(userID, passWD, url, min_con, max_con, retry_interval);

            Diagnostic.diag(Diagnostic.PROG, null, "Control server database connection pool created with " +
								"min_con=" + min_con + ", max_con=" + max_con);

        } catch (Exception e) {
            Diagnostic.diag(Diagnostic.PROG, null, "Exception " + e + ". " + "in creating Control server database pool....");
            Diagnostic.diag(Diagnostic.PROG, null, e);
        }

    }



  /**
     * Get the password from the credentials factory
     *
     */
    public String getPassWD(String UserName) {

        // Fetches the password for the given user from CSF; any failure is logged and null is
        // returned.
        try {
            return CSF.GetCredentials(UserName);
        } catch (Exception e) {
            Diagnostic.diag(Diagnostic.PROG, null, "Exception " + e + ". " + "in creating SARM server database pool....");
            Diagnostic.diag(Diagnostic.PROG, null, e);
            return null;
        }
    }
}
