/*
 * Handles requests passed on by the module controller listener. The first integer of each CDU
 * selects the action: running a JProcessor method, opening or closing an NE connection, flushing
 * cached classes, or changing the diagnostic level. A run loads the processor class through the
 * shared class manager and borrows the pooled connection for the order's NE and device. It then
 * invokes the named no-argument method by reflection and replies with the exit type, port status,
 * user exit type and return parameters. Failures are sent back as JINTERP_FAIL events naming their
 * kind, and the borrowed connection goes back to the pool in every case. Connect requests also set
 * the loopback mode and delay that later runs on this handler use.
 */
package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.protocol.du.CDU;
import com.brivanex.activation.server.Configuration;
import com.brivanex.activation.server.ConnectionHandler;
import com.brivanex.activation.server.Diagnostic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * <P>Connection handler executing the requests received by the module controller listener.
 * Instances are created by JInterpListener.
 *
 */

public class JInterpConnection extends ConnectionHandler {
    /**
     * Request codes read from element 0 of an incoming CDU; handleMessage dispatches on them.
     */
    public static final int JINTERP_RUN = 0;
    public static final int JINTERP_CONNECT = 1;
    public static final int JINTERP_DISCONNECT = 2;
    public static final int JINTERP_FLUSH = 3;
    public static final int JINTERP_CHANGE_DIAG_LEVEL = 4;

    /**
     * Status codes placed first in replies and events.
     */
    public static final int JINTERP_SUCCEED = 100;
    public static final int JINTERP_FAIL = 101;

    /**
     * Milliseconds a run sleeps before replying when in loopback mode; NEConnect replaces the 5000
     * default using LOOPBACK_DELAY.
     */
    private int loopbackDelay = 5000;
    /**
     * Set by every connect request on this handler and read by later runs.
     */
    private boolean inLoopback = false;
			
    private Class getClass(String className)
	throws java.lang.ClassNotFoundException, java.lang.InstantiationException,java.lang.IllegalAccessException
    {
	// Goes through the shared class manager, which prefixes the default package and reuses classes
	// it has already cached.
	return JInterp.getClassManager().getClass(className);
    }
			
    protected boolean handleMessage(CDU cdu) {
	boolean retval = true;
	int evType =  cdu.intData(0);
	
	switch(evType) {
	case JINTERP_RUN:
	    runClassMethod(cdu);
	    break;
	case JINTERP_CONNECT:
	    NEConnect(cdu);
	    break;
	case JINTERP_DISCONNECT:
	    NEDisconnect(cdu);
	    break;
	case JINTERP_FLUSH:
	    unloadClass(cdu);
	    break;
	case JINTERP_CHANGE_DIAG_LEVEL:
	    setDiagLevel(cdu);
	    break;
	// Unknown codes are ignored and no reply is sent.
	default:
	    break;
	}
	// Always true, so every message counts as handled whatever its outcome.
	return(retval);
    }

    private void runClassMethod(CDU cdu) {
	String className = null;
	String methName = null;
	String mcli = null;
	String lineDiagFile = null;
	String screenDiagFile = null;
	Properties orderParams = null;
	Properties orderParamHints = null;
	Properties commParams = null;
	CDU paramCDU = null;
	CDU reply = null;
	NEConnection conn = null;
	JProcessor inst = null;
			
	try {
	    // Run layout: 1 class, 2 method, 3 NE id, 4 and 5 diagnostic files, 6 communication
	    // parameters, 7 order parameters.
	    className = cdu.data(1);
	    methName = cdu.data(2);
	    mcli = cdu.data(3);
	    lineDiagFile = cdu.data(4);
	    screenDiagFile = cdu.data(5);
	    orderParams = new Properties();
	    orderParamHints = new Properties();
	    commParams = new Properties();
	     
	    long startTime = System.currentTimeMillis();
	    Diagnostic.diag(Diagnostic.SANE, this, "Received invocation request for " + className + "." + methName);
				
	    // The diagnostic file names go in first, so a passed pair with the same key overrides
	    // them.
	    commParams.put("LINE_DIAG_FILE", lineDiagFile);
	    commParams.put("SCREEN_DIAG_FILE", screenDiagFile);
				
	    paramCDU = cdu.getCDU(6);  /*This is the index for the Communication Parameters (commParams[]) */
				
	    String s;
	    s = "Communication Parameters passed:\n";
				
	    for (int i=0; i < paramCDU.size(); i++) {
		// Each nested CDU holds a key at element 0 and its value at element 1.
		s = s + paramCDU.getCDU(i).data(0) + " = " + paramCDU.getCDU(i).data(1) + "\n";
		commParams.put(paramCDU.getCDU(i).data(0), paramCDU.getCDU(i).data(1)); /*commParams.put(key[i], value[i])*/
	    }
				
				
	    paramCDU = cdu.getCDU(7);  /*This is the index for the Order Parameters (orderParams[]) */
				
	    s = s + "\nOrder Parameters passed:\n";
				
	    for (int i=0; i < paramCDU.size(); i++) {
		s = s + paramCDU.getCDU(i).data(0) + " = " + paramCDU.getCDU(i).data(1) + "\n";
		orderParams.put(paramCDU.getCDU(i).data(0), paramCDU.getCDU(i).data(1));  /*orderParams.put(key[i], value[i])*/
		// An optional third element is a hint for that order parameter and is collected
		// separately.
		if (paramCDU.getCDU(i).size() > 2)
		    orderParamHints.put(paramCDU.getCDU(i).data(0), paramCDU.getCDU(i).data(2));
	    }
				
	    Diagnostic.diag(Diagnostic.LOW, this, s);
				
	    Class cls = getClass(className);
	    // A class that is not a JProcessor fails this cast and ends in the generic Exception
	    // handler.
	    inst = (JProcessor) cls.newInstance();
	     
	    // Take the connection for this NE and the order's "DEVICE" parameter out of the
	    // connection pool; null if there is none.
	    conn = JInterp.getConnectionManager().getConnection(mcli, (String) orderParams.get("DEVICE"));

	    // Hints are applied before the main preparation.
	    inst.prepareOrderParmsForInvocation(orderParamHints);
				
	    inst.prepareForInvocation(orderParams, commParams, conn);
     
	    // A dropped connection stops the run before any method is invoked and is reported as a
	    // CONNECTION failure.
	    if (!conn.isConnected()) {
		throw new ConnectionException("Connection to the network element lost.");
	    }
				
	    // look up the requested public no-argument method of the JProcessor class by reflection
				
	    Method meth = cls.getMethod(methName, (Class []) null);
				
	    Diagnostic.diag(Diagnostic.LOW, this, "Invoking " + meth.toString());
				
				
	    // Anything the invoked method throws arrives wrapped in an InvocationTargetException.
	    meth.invoke(inst, (Object []) null);  // this invokes the JProcessor instance method "meth" of this "inst" instance, and passes no parameter
				
	    // prepare reply to OD
	    reply = buildReply(inst);
				
				
	    // Both branches log an info event; the error text is appended only when there is some.
	    if ((inst.getErrorText()).length() < 1) {
		inst.log("ASDL Exit (" + inst.getUserExitType() + ")", EventType.SRQ_INFO_EVENT);
	    } else {
		inst.log("ASDL Exit (" + inst.getUserExitType() + ") Msg : " + inst.getErrorText(), EventType.SRQ_INFO_EVENT);
	    }
				
	    if (inLoopback)
		try
		{
				
		    // In loopback mode the reply is delayed to stand in for NE response time; an interrupt
		    // just ends the wait.
		    this.sleep(loopbackDelay);

		} catch (InterruptedException e) {}
     
     
	    // before sending the reply to the OD, flush the event logs to the SARM so that the info event for this task
	    // is handled correctly
	    try
		{
		    // Flushed before sendCDU so the task's info event reaches the SARM ahead of the reply;
		    // errors are ignored so the reply is still sent.
		    inst.flushLogsWithInfoParams();
		}
	    catch (Exception e)
		{
		    //continue on error
		}
     
     
	    // A reply is sent only when the whole run succeeds; each catch sends an event instead.
	    sendCDU(reply);
				
	    // Final statistics
	    long dateDiff = System.currentTimeMillis() - startTime;
				
	    Diagnostic.diag(Diagnostic.SANE, this, "Invocation ready in " + dateDiff
			    + " ms");

    } catch (ClassNotFoundException ex) {
	Diagnostic.diag(Diagnostic.PROG, this, "Class " + className + " not found. [" + ex + "]");
	Diagnostic.diag(Diagnostic.PROG, this, ex);
	// Raised by the class loader when the processor class cannot be found.
	sendEvent(JINTERP_FAIL, "CLASSNOTFOUND", className);
    } catch (NoSuchMethodException ex) {
	Diagnostic.diag(Diagnostic.PROG, this, "Class " + className + " has no method " + methName);
	Diagnostic.diag(Diagnostic.PROG, this, ex);
	// Raised by getMethod when no public no-argument method has that name.
	sendEvent(JINTERP_FAIL, "METHODNOTFOUND", methName);
    } catch (InvocationTargetException ex) {
	// The class's method has generated an exception.
				
	Diagnostic.diag(Diagnostic.PROG, this, "Could not execute method " + methName + " of class " + className + "[" + ex.getTargetException() + "]");
	Diagnostic.diag(Diagnostic.PROG, this, ex.getTargetException());
				
	// invoked method threw exception - report a connection error if it was a ConnectionException
	// or the connection has been lost
	if ((ex.getTargetException() instanceof ConnectionException) ||
	    !conn.isConnected()) {
	    // A ConnectionException from the processor, or a connection that has dropped, is reported
	    // as CONNECTION, which keeps it apart from processor errors.
	    sendEvent(JINTERP_FAIL, "CONNECTION", className + "." + methName);
	} else {
	    sendEvent(JINTERP_FAIL, "INVOCATIONERROR", className + "." + methName);
	}
	// The return still lets the finally block run cleanup and return the connection to the pool.
	return;
    } catch (IllegalAccessException ex) {
	Diagnostic.diag(Diagnostic.PROG, this, "Could not execute method " + methName + " of class " + className);
	Diagnostic.diag(Diagnostic.PROG, this, ex);
	sendEvent(JINTERP_FAIL, "ILLEGALACCESS", className + "." + methName);
    } catch (InstantiationException ex) {
	Diagnostic.diag(Diagnostic.PROG, this, "Could not instantiate " + className);
	Diagnostic.diag(Diagnostic.PROG, this, ex);
	sendEvent(JINTERP_FAIL, "INSTANTIATION", className);
    } catch (ConnectionException ex) {
	Diagnostic.diag(Diagnostic.PROG, this, "Connection error: " + ex);
	Diagnostic.diag(Diagnostic.PROG, this, ex);
	// Comes from the connection-lost check above or from the pool lookup.
	sendEvent(JINTERP_FAIL, "CONNECTION", mcli);
    } catch (Exception ex) {
	Diagnostic.diag(Diagnostic.PROG, this, "Exception: " + ex);
	Diagnostic.diag(Diagnostic.PROG, this, ex);
	// Other exceptions are classed by connection state: no connection, or one that has dropped,
	// gives CONNECTION, otherwise OTHER.
	if (conn == null || !conn.isConnected()) {
	    sendEvent(JINTERP_FAIL, "CONNECTION", mcli);
	} else {
	    sendEvent(JINTERP_FAIL, "OTHER", mcli);
	}
    } finally {
	// Runs on every path; the connection goes back to the pool under its NE and device for the
	// next run to borrow.
	if (inst != null) inst.cleanup();
	if (conn != null)
	    JInterp.getConnectionManager().pushConnection(conn);
    }
    }
	
    private CDU buildReply(JProcessor proc)
    {
	// Cleared when large return data cannot be saved, and the reply then overrides the processor's
	// outcome.
	boolean saveSuccess = true;
	      
	// Save the output parameters to SARM database on a per order basis
	    
	try {proc.saveLargeReturnData();}
	catch (SQLException sqlException)
	    {
		saveSuccess = false;
		Diagnostic.diag(Diagnostic.PROG, this, "Failed to save large return parameters to SARM database.");
	    }
 
	CDU cdu = new CDU();
      
	// JINTERP_SUCCEED only means the method ran; the processor's own outcome is in the tuple that
	// follows.
	cdu.addADU(JINTERP_SUCCEED);   // method invocation successful
	// Return the user exit code and reason
      
	if (saveSuccess)
	    cdu.addADUTuple(proc.getASDLExitType(), proc.getErrorText());

	else
	    {		
		Diagnostic.diag(Diagnostic.PROG, this, "Overriding ASDL Exit (" + proc.getUserExitType() + ") Msg : "
				+ proc.getErrorText() + " with exit type (RETURN_PARAMS_FAIL)");
		// A save failure forces FAIL whatever exit type the processor set.
		cdu.addADUTuple(ExitType.FAIL, "Failed to save large return parameters to SARM database.");
	    }

	String port_en_dis_buf = proc.getPortEnableDisableStatus();
	CDU port_en_dis_cdu = new CDU();
	// Each character becomes its own element; for example "10" gives the two elements "1" and "0".
	for(int i = 0;i < port_en_dis_buf.length();i++)
	    port_en_dis_cdu.addADU(port_en_dis_buf.substring(i,i+1));
      
	cdu.add(port_en_dis_cdu);

	CDU sUserExitTypeCDU = new CDU();
	if (saveSuccess)
	    sUserExitTypeCDU.addADU(proc.getUserExitType());
	else
	    sUserExitTypeCDU.addADU("RETURN_PARAMS_FAIL");
      
	// Reply order is: status code, exit tuple, port status CDU, user exit type CDU, then the
	// return parameters.
	cdu.add(sUserExitTypeCDU);
				
	// Return parameters are left out when saving failed.
	if (saveSuccess)
	    {		
		// Allow proc to report values of its output parameters
		for (Enumeration e = proc.getReturnParams(); e.hasMoreElements(); ) 
		    {
			ReturnParam par = (ReturnParam) e.nextElement();
			Diagnostic.diag(Diagnostic.LOW, this, "Returning parameter "
					+ par.getParamName() + "(" + par.getParamType()
					+ "), value " + par.getParamValue());
			// Each parameter appends its own elements to the reply.
			par.addTo(cdu);
		    }
	    }
	return cdu;
    }
	
    private void NEConnect(CDU cdu)
    {
	String connectionClass = null;
	String devType = null;
	String device = null;
	String loopback = null;
	String mcli = null;
	String lineDiagFile = null;
	String screenDiagFile = null;
	Properties params;
	int temp_int;

	// Connect layout: 1 connection class, 2 device type, 3 device, 4 loopback flag, 5 NE id, 6 and
	// 7 diagnostic files, 8 communication parameters.
	connectionClass = cdu.data(1);
	devType = cdu.data(2);
	device = cdu.data(3);
	loopback = cdu.data(4);
	mcli = cdu.data(5);
	lineDiagFile = cdu.data(6);
	screenDiagFile = cdu.data(7);
	
	params = new Properties();

	// Only "1" turns loopback on; any other value turns it off.
	if (loopback.equals("1")) // value set to "1" for loopback
	    inLoopback = true;
	else
	    inLoopback = false;
	// LOOPBACK_DELAY is given in seconds with a default of 5; for example 3 becomes 3000 ms.
	temp_int = Configuration.getConfig().getIntParam("LOOPBACK_DELAY", 5);
	loopbackDelay = temp_int * 1000;
	Date startTime = new Date();

	Diagnostic.diag(Diagnostic.SANE, this, "Received connection request for " + mcli + " connection class: " + connectionClass + " device type: " + devType);
				
	params.put("LINE_DIAG_FILE", lineDiagFile);
	params.put("SCREEN_DIAG_FILE", screenDiagFile);
	// Passed pairs are added after these keys, so they can override DEVICE or LOOPBACK_ON.
	params.put("DEVICE", device);
	params.put("LOOPBACK_ON", loopback);
				
	CDU commCDU = cdu.getCDU(8);
				
	String s;
	s = "Communication Parameters passed:\n";
	s = s + "DEVICE = " + device + "\n";
	s = s + "LOOPBACK_ON = " + loopback + "\n";

	for (int i = 0; i < commCDU.size(); i++) 
	    {
		s = s + commCDU.getCDU(i).data(0) + " = " + commCDU.getCDU(i).data(1) + "\n";
				
		params.put(commCDU.getCDU(i).data(0), commCDU.getCDU(i).data(1));
	    }
				
	Diagnostic.diag(Diagnostic.LOW, this, s);
				
	try
	    {
		// Creates an unconnected instance of the named class through the class manager.
		NEConnection conn = JInterp.getConnectionManager().newConnection(connectionClass);
		conn.doConnect(devType, mcli, params);
		// Pooled only once doConnect returns; if anything throws, the connection is not pooled and
		// a CONNECTION event is sent.
		JInterp.getConnectionManager().pushConnection(conn);


		// single connect condition.
		CDU reply = new CDU();
				
		reply.addADU(JINTERP_SUCCEED);
		reply.addADUTuple(ExitType.SUCCEED, "");
				
		sendCDU(reply);
				
		Date endTime = new Date();
		long dateDiff =
		    endTime.getTime() - startTime.getTime();
				
		Diagnostic.diag(Diagnostic.SANE, this, "Connection established in "
				+ dateDiff
				+ " ms");
	    } catch (Exception ex) 
	    {
		Diagnostic.diag(Diagnostic.PROG, this, "Connection error: " + ex);
		Diagnostic.diag(Diagnostic.PROG, this, ex);
		sendEvent(JINTERP_FAIL, "CONNECTION", mcli);
	    }
    }
	
    private void NEDisconnect(CDU cdu)
    {
	String device;
	String mcli;
	Date startTime;
	NEConnection conn;
	Properties params;

	// Disconnect layout: 1 device, 2 NE id.
	device = cdu.data(1);
	mcli = cdu.data(2);
	params = new Properties();
	startTime = new Date();

	Diagnostic.diag(Diagnostic.SANE, this, "Received disconnection request for " + mcli);
				
	try
	    {
		// Takes the connection out of the pool and disconnects it; if none is pooled, the result
		// is null and the request still counts as a success.
		conn = JInterp.getConnectionManager().disconnect(mcli, device);
				
		// single disconnection condition
		CDU reply = new CDU();
				
		reply.addADU(JINTERP_SUCCEED);
		reply.addADUTuple(ExitType.SUCCEED, "");
				
		sendCDU(reply);
				
		Date endTime = new Date();
		long dateDiff =
		    endTime.getTime() - startTime.getTime();
		Diagnostic.diag(Diagnostic.SANE, this, "Disconnection completed in "
				+ dateDiff
				+ " ms");
		conn = null;		
	    } catch (Exception ex) 
	    {
		Diagnostic.diag(Diagnostic.PROG, this, "Disconnect error: " + ex);
		Diagnostic.diag(Diagnostic.PROG, this, ex);
		sendEvent(JINTERP_FAIL, "DISCONNECT", mcli);
	    }
    }

    private void unloadClass(CDU cdu) {

	// The class name is element 1 of the nested CDU at index 1.
	CDU classCDU = cdu.getCDU(1);
		
	String className = classCDU.data(1);
		
	Diagnostic.diag(Diagnostic.PROG, this, "Received flush request for " + className);
				
	// "ALL" clears every cached JProcessor class; any other name removes just that class, after
	// the default package prefix is added.
	if (className.equals("ALL")) {
	    JInterp.getClassManager().refreshAll();
	} else
	    JInterp.getClassManager().refresh(className);
				
	Diagnostic.diag(Diagnostic.PROG, this, "Unloaded class " + className);
				
	// The event carries the request code itself rather than JINTERP_SUCCEED.
	sendEvent(JINTERP_FLUSH, "SUCCEED", className);
    }

    private void setDiagLevel(CDU cdu) {

	CDU diagCDU = cdu.getCDU(1);
		
	String diagLevel = diagCDU.data(1);
				
	Diagnostic.diag(Diagnostic.PROG, this, "Received new diag level as " + diagLevel);
		
	// A null level leaves the setting unchanged, but the SUCCEED event is still sent.
	if (diagLevel != null) {
	    Diagnostic.setLevel(diagLevel);
	}			
	Diagnostic.diag(Diagnostic.PROG, this, "Changed the diag level as " + diagLevel);
				
	sendEvent(JINTERP_CHANGE_DIAG_LEVEL, "SUCCEED", diagLevel);
    }
}

// End of JInterpConnection.java
