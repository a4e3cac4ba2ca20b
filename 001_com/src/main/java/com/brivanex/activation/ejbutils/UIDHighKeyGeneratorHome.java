/*
 * EJB home interface whose create() returns a remote UIDHighKeyGenerator; UIDispenser looks this
 * home up in JNDI and calls create before each high-key fetch.
 */
package com.brivanex.activation.ejbutils;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;

public interface UIDHighKeyGeneratorHome extends EJBHome {
	
	public final static String LOCAL_JNDI_NAME = "UIDHighKeyGenerator";
		
    public UIDHighKeyGenerator create() throws
                                CreateException,
                                EJBException,
                                RemoteException;

} /* END UIDHighKeyGeneratorHome */
