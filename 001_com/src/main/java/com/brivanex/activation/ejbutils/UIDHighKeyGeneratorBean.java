package com.brivanex.activation.ejbutils;

import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Session bean that hands out high keys from the SSP_uniqueid stored
 * procedure, called through a WebLogic pool
 * (<code>jdbc:weblogic:pool:poolName</code>).
 */
public class UIDHighKeyGeneratorBean implements SessionBean {
	
	public final static int SP_SUCCESS = 0;
	
	private transient Context jndiContext = null;
    
    /**
     * Static, so the first ejbCreate lookup fills it for every instance in this class loader.
     * Later ejbCreate calls skip the lookup.
     */
    private static String DBPoolName = null;
    
    private static String UnidType = null;
	
    public UIDHighKeyGeneratorBean() {
	}
	
	/**
	 *  required but not implemented
	 */
	public void ejbActivate() {
	}
	
	/**
	 *  required but not implemented
	 */
	public void ejbRemove() {
	}
	
	/**
	 *  required but not implemented
	 */
	public void ejbPassivate() {
	}
	
	/**
	 *  required but not implemented
	 */
	public void setSessionContext(SessionContext ctx) {
	}
	
	/**
	 *  Retrieve resources from the JNDI naming context used to the retrieve
	 *  resource and environment variables.  Pool name and key type are stored
	 *  in the class and used by getNextHighKey().
	 *
	 * @exception  CreateException  standard EJB CreateException
	 * @exception  EJBException     standard EJBException
	 * @exception  RemoteException
	 */
	public void ejbCreate() throws CreateException, EJBException, RemoteException {
		try {
			jndiContext = new InitialContext();
			
			if (DBPoolName == null) {
				DBPoolName = (String) jndiContext.lookup("java:/comp/env/DB-Connection");
			}
       		if (UnidType == null) {			
				UnidType = (String) jndiContext.lookup("java:/comp/env/UnidType");
			}
		} catch (NamingException ne) {
			throw new EJBException(ne);
		}
	}
	
	/**
	 *  This is the one business method in this object, this method can be
	 *  called by remote clients UIDHighKeyGenerator interface.
	 *
	 * @return Next good key
	 *
	 * @exception  EJBException     standard EJBException
	 * @exception  RemoteException
	 */
	public int getNextHighKey() throws EJBException, RemoteException {
		Connection conn = null;
		CallableStatement cs = null;
		int nextHighKey = 0;
		
		try {
			// Each call takes a connection from the named WebLogic pool and closes it in the
			// finally block.
			conn = DriverManager.getConnection("jdbc:weblogic:pool:" + DBPoolName, null);
			// Parameter 1 is the procedure's status code, 2 is the key type in, and 3 is the new
			// high key out.
			cs = conn.prepareCall("{ ? = call SSP_uniqueid(?,?) }");
			cs.registerOutParameter(1, Types.INTEGER);
			cs.setString(2, UnidType);
			cs.registerOutParameter(3, Types.INTEGER);
			cs.execute();
			
			int result = cs.getInt(1);
			// A non-zero status escapes as EJBException, because only SQLException is caught
			// below.
			if (result != SP_SUCCESS) {
				throw new EJBException("Failed to execute SSP_uniqueid. Call returned with error code [" + 
										result + "]");
			}
			nextHighKey = cs.getInt(3);
		}
		catch (SQLException sqe) {
			throw new EJBException(sqe);
		}
		finally {
			try {
				if (cs != null) {
					cs.close();
				}
				if (conn != null) {
					conn.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return nextHighKey;
		
	} /* END getNextHighKey */
	
} // END UIDHighKeyGeneratorBean
