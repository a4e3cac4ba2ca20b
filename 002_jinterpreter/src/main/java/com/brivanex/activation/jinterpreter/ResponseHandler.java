/*
 * Base for a background worker that calls process repeatedly on its own thread and tracks a
 * lifecycle state, plus a shared parameter map. A caller sets the name and thread, then calls
 * startHandler. run calls preRun, loops over process while the state is RUNNING and the thread is
 * not interrupted, and always ends with postRun. stopHandler interrupts the thread.
 * resumeWorkOrder locks and then releases a work order through two stored procedures, each with
 * the same retry-after-recoverable-error loop.
 */
package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.Diagnostic;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public abstract class ResponseHandler implements Runnable {

    /**
     * The success return code checked for both the lock and the release procedure.
     */
    private static final int SP_SUCCESS = 0;
    
    /**
     * The lock procedure's return code that, together with out status 1, is reported as a lock
     * failure.
     */
    private static final int RBACK_NOT_REQUIRED = 200;

    /**
     * The map is created lazily. Synchronizing this method and setParam on the same object stops
     * two writers from each creating a separate map. getParams is not synchronized and returns the
     * live map, or null before the first set.
     */
    public final synchronized void setParams(Map params) {
        if (handlerParams == null) {
            handlerParams = new HashMap();
        }
        handlerParams.putAll(params);
    }

    public final Map getParams() {
        return handlerParams;
    }

    public final synchronized void setParam(String paramName, Object paramValue) {
        if (handlerParams == null) {
            handlerParams = new HashMap();
        }
        handlerParams.put(paramName, paramValue);
    }

    public final Object getParam(String paramName) {
        if (handlerParams == null) {
            return null;
        }
        return handlerParams.get(paramName);
    }

    /**
     * Each state constant is also an index into the states array, so the values and the array
     * order must stay aligned.
     */
    public static final int INIT = 0;

    public static final int RUNNING = 1;

    public static final int STARTING = 2;

    public static final int STOPPING = 3;

    public static final int STOPPED = 4;

    public static final int FAILED = 5;

    private static String[] states = {
            "INIT",
            "RUNNING",
            "STARTING",
            "STOPPING",
            "STOPPED",
            "FAILED"
    };
    private HashMap handlerParams = null;

    private int state = INIT;

    private final void setState(int state) {
        this.state = state;
    }

    public final int getState() {
        return state;
    }

    /**
     * Maps a state code to its name. A value outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public final String getState(int state) {
        return states[state];
    }

    public final boolean isRunning() {
        if (state == RUNNING) {
            return true;
        }
        return false;
    }

    private Thread handlerThread = null;

    public final void setThandlerThread(Thread handlerThread) {
        this.handlerThread = handlerThread;
    }

    private String handlerName = null;

    public final void setName(String handlerName) {
        this.handlerName = handlerName;
    }

    public final String getName() {
        return handlerName;
    }

    public final void stopHandler() {
        // Requires setThandlerThread to have been called first. Interrupting makes the run loop
        // exit, or sends a blocking process call into the InterruptedException branch.
        handlerThread.interrupt();
    }

    /**
     * Without a thread set, the state goes straight to FAILED and nothing starts.
     */
    public final void startHandler() {
        setState(STARTING);
        if (handlerThread == null) {
            setState(FAILED);
        } else {
            handlerThread.start();
        }
    }

    public void run() {
        try {
            try {
                setState(STARTING);
                // A null handlerName makes Thread.setName throw NullPointerException, which
                // reaches the generic catch and sets FAILED.
                Thread.currentThread().setName(handlerName);
                Diagnostic.diag(Diagnostic.LOW, this, "Starting...");
                preRun();
                setState(RUNNING);
                // The loop also ends if the state leaves RUNNING, which leads to the normal
                // STOPPING then STOPPED sequence below.
                while (isRunning() && !Thread.currentThread().isInterrupted()) {
                    try {
                        process();
                    } catch (Exception ex) {
                        Diagnostic.diag(Diagnostic.PROG, this,
                                ex.getMessage());
                        throw ex;
                    }
                }
                setState(STOPPING);
                Diagnostic.diag(Diagnostic.PROG, this, " stopping...");
                setState(STOPPED);
                Diagnostic.diag(Diagnostic.PROG, this, " stopped...");
            } catch (InterruptedException ex) {
                Diagnostic.diag(Diagnostic.PROG, this,
                        "Response Handler thread interrupted.");
                setState(STOPPING);
                Diagnostic.diag(Diagnostic.PROG, this, " stopping...");
                setState(STOPPED);
                Diagnostic.diag(Diagnostic.PROG, this, " stopped...");
            } catch (Exception ex) {
                Diagnostic.diag(Diagnostic.PROG, this, ex.getMessage());
                setState(FAILED);
            }
        } finally {
            // postRun runs on every exit path, and any exception it throws is discarded.
            try {
                postRun();
            } catch (Exception ex) {
            }
        }
    }

    public abstract void process() throws Exception;

    public abstract void preRun() throws Exception;

    public abstract void postRun() throws Exception;

    /**
     * Both phases use the same "SARM" connection source and retry count. A success, or a failure
     * that is not recoverable, ends each phase after its first attempt.
     */
    public final void resumeWorkOrder(String workorderId) {
        Connection conn = null;
        CallableStatement cs = null;

        int retryCount = 0;

        while (retryCount++ < JInterp.getDBRetryCount()) {
            try {
    			conn = JInterp.getDBConnection("SARM");
    			// Parameter 2 is the order, 3 the locking user "JNEP", 4 an out status, 5 a reason
    			// text and 6 the mode "B".
    			cs = conn.prepareCall("{ ? = call SAS_lock_wo (?,?,?,?,?) }");
    			cs.registerOutParameter(1, Types.INTEGER);
    			cs.setString(2, workorderId);
    			cs.setString(3, "JNEP");
    			cs.registerOutParameter(4, Types.INTEGER);
    			cs.setString(5, "WO ID " + workorderId + " locked by user " + "JNEP");
    			cs.setString(6, "B");
    			cs.execute();
    			
    			int ret = cs.getInt(1);
    			int status = cs.getInt(4); 
    				
    			// A nonzero result throws. The non-recoverable catch then returns, so the release is
    			// skipped.
    			if ( ret == RBACK_NOT_REQUIRED && status == 1) {
    				Diagnostic
    						.diag(Diagnostic.PROG, this, "Order[" + workorderId
    								+ "] can not be locked!");
    				throw new SQLException("Order[" + workorderId
    						+ "] can not be locked!");
    			} else if ( ret != SP_SUCCESS ) {
    				Diagnostic
    						.diag(Diagnostic.PROG, this, "Order[" + workorderId
    								+ "] can not be locked!");
    				throw new SQLException("Order[" + workorderId
    						+ "] can not be locked!");
    			}
    			
    			Diagnostic.diag(Diagnostic.LOW, this, "Order[" + workorderId
    					+ "] successfully locked!");

                // break leaves only the lock loop, so control continues to the release phase
                // below.
                break;
            }
            catch (SQLRecoverableException e) {
                Diagnostic.diag(Diagnostic.PROG, this, e);
            } 
            catch (Exception e) {
                Diagnostic.diag(Diagnostic.PROG, this, e);
                return;
            }
            finally {
                try {
                    if (cs != null) {
                        cs.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ex) {
                }
            }
            // only reached after a recoverable connection error
            JInterp.refreshDBConnection("SARM");
        }

        // The counter is reset so the release phase gets its own full set of attempts.
        retryCount = 0;

        while (retryCount++ < JInterp.getDBRetryCount()) {
            try {
                conn = JInterp.getDBConnection("SARM");
                cs = conn.prepareCall("{ ? = call SAS_release_wo(?) }");
                cs.registerOutParameter(1, Types.INTEGER);
                cs.setString(2, workorderId);
                cs.execute();
                int ret = cs.getInt(1);

                // A nonzero release code becomes an SQLException. That is not recoverable, so it
                // is logged and ends the method without a retry.
                if (ret != SP_SUCCESS) {
                    Diagnostic.diag(Diagnostic.PROG, this,
                            "SAS_release_wo [" + workorderId
                                    + "] failed with error code: " + ret);
                    throw new SQLException("SAS_release_wo [" + workorderId
                            + "] failed with error code: " + ret);
                }
                Diagnostic.diag(Diagnostic.LOW, this, "Order["
                        + workorderId + "] successfully resumed!");
                return;
            } catch (SQLRecoverableException e) {
                Diagnostic.diag(Diagnostic.PROG, this, e);
            } catch (Exception e) {
                Diagnostic.diag(Diagnostic.PROG, this, e);
                return;
            } finally {
                try {
                    if (cs != null) {
                        cs.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ex) {
                }
            }
            // only reached after a recoverable connection error
            JInterp.refreshDBConnection("SARM");
        }
    }
}
