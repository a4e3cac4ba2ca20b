/*
 * Builds IDs by joining a remotely fetched high key with a three-digit local low counter, then
 * formats the result through the caller's MessageFormat. getNextID is synchronized, so an instance
 * advances the high/low pair as one step. Each high key serves low keys 000 to 999. After that, a
 * new high key is fetched through a JNDI lookup, home create and remote call.
 */
package com.brivanex.activation.ejbutils;

import java.text.MessageFormat;
import java.text.NumberFormat;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Generates IDs from a high key, looked up through the
 * UIDHighKeyGenerator EJB in JNDI, and a local three digit low key.
 */
public class UIDispenser {

    private int highKey = 0;

    private int lowKey = 0;

    private int lowKeyMax = 1000;

    private Context jndiContext;

    private String jndiUIDHigh;

    private MessageFormat format;

    private NumberFormat numFormat;

    public UIDispenser(String UIDHigh, MessageFormat msgFormat) {
        jndiUIDHigh = UIDHigh;
        format = msgFormat;
        numFormat = NumberFormat.getInstance();
        // Pads the low key to three digits, e.g. 7 becomes "007", so each high key yields distinct
        // fixed-width suffixes.
        numFormat.setMinimumIntegerDigits(3);
        try {
            jndiContext = new InitialContext();
        } catch (NamingException ne) {
            // On failure jndiContext stays null; the first high-key fetch then fails and surfaces
            // as UIDispenserException.
            System.err.println("Exception encountered when initializing UIDispenser: " + ne.getMessage());
        }
    }

    public synchronized String getNextID() throws UIDispenserException {
        // A high key below 1 forces a fresh fetch on the next call.
        if (highKey < 1) {
            highKey = getNextHighKey();
            lowKey = 0;
        } else {
            lowKey++;
            // When lowKey reaches 1000, a new high key is fetched and the counter restarts at 0.
            if (lowKey >= lowKeyMax) {
                highKey = getNextHighKey();
                lowKey = 0;
            }
        }

        // Example: highKey 42 and lowKey 7 give "42007", which is wrapped as the Integer 42007.
        String keyID = Integer.toString(highKey) + numFormat.format(lowKey);
        Object[] argArray = new Object[1];
        argArray[0] = new Integer(keyID);

        String id = format.format(argArray).toString();

        return id;
    }

    private int getNextHighKey() throws UIDispenserException {
        try {
            Object uidHighObj = jndiContext.lookup(jndiUIDHigh);
            UIDHighKeyGeneratorHome uidH = (UIDHighKeyGeneratorHome) PortableRemoteObject.narrow(uidHighObj,
                    UIDHighKeyGeneratorHome.class);
            UIDHighKeyGenerator uid = (UIDHighKeyGenerator) PortableRemoteObject.narrow(uidH.create(),
                    UIDHighKeyGenerator.class);
            return uid.getNextHighKey();
        } catch (Exception e) {
            // Any failure in the lookup, narrowing, create or remote call is wrapped with its
            // cause.
            throw new UIDispenserException("Exception encountered when generating next high key: ",
                    e);
        }
    }
}
