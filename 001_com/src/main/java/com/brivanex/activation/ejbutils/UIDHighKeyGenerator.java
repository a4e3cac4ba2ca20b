/*
 * Remote EJB interface with one call that returns the next integer high key.
 */
package com.brivanex.activation.ejbutils;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;

public interface UIDHighKeyGenerator extends EJBObject{
	public int getNextHighKey() throws EJBException, RemoteException;
}
