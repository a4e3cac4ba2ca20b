/*
 * Buffers log messages for a service request in memory as message and event-type pairs, and writes
 * them to the database through stored procedures. The String-based log overloads check and parse
 * the ids, apply the configured NE string substitutions, cut each message to 1024 characters and
 * append it to the shared buffer. When 30 entries build up, addLogEvent drains them and
 * flushEvents sends them in one SSP_log_array call. logWithInfoParam drains whatever remains and
 * sends it together with info parameter arrays through SSP_info_parm_n_log_array. Both database
 * paths open a fresh "SARM" connection for each attempt, retry on SQLRecoverableException and stop
 * on any other exception.
 */
package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.Configuration;
import com.brivanex.activation.server.Diagnostic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 *
 * Collects log messages and events for a service request and
 * stores them in the database, keyed by SRQ_ID.
 *
 */
class Log {
   
      	/**
      	 * Pending LogEvent entries in insertion order; emptied by addLogEvent at 30 entries or by
      	 * logWithInfoParam, and replaced by dropEvents.
      	 */
      	private List logEvents = new ArrayList();
        /**
         * Ids of the most recently accepted message, used as the keys for a batch flush; reset to
         * 0 after every drain.
         */
        private int srqid;
        private int asdlunid;
   	
        /**
         * One buffered entry; msg has already been substituted and cut to at most 1024 characters.
         */
        private static class LogEvent {
                private String msg;
                private String eventType;
                private LogEvent (String msg, String eventType) {
                        this.msg = msg;
                        this.eventType = eventType;
                }
        }
   
	/**
	 * Each call returns a separate instance with its own empty buffer, so buffered events are
	 * never shared between callers.
	 */
	static Log getLog() { return new Log(); }
	
	private Log() { }
	
  	/**
  	 * Every attempt takes a new connection, which the caller must release with closeLogConnection.
  	 */
  	private Connection getConnection() throws SQLException {
     		return JInterp.getDBConnection("SARM");
  	}
	
  	/**
  	 * Close failures are reported and swallowed so that a finally block calling this cannot throw
  	 * and hide the original outcome.
  	 */
  	private void closeLogConnection(Connection conn) {
     		try { if(conn != null) conn.close(); } 
           	catch(Exception e) {
      	    	Diagnostic.diag(Diagnostic.PROG, null,
	                        "Exception caught: " + e.getMessage());
                Diagnostic.diag(Diagnostic.PROG, null, e);
           	}
        } 
	
	 // logging procedure wraper    
  	private void insertIntoTbl_srq_log (Connection db_conn, int srq_id, int asdl_unid, String msg, String event) { 
  	    
    	    // bad happened - no connection with DB
    	    if(db_conn == null)
    		return;
    		
    	    boolean status = false; 
    	    CallableStatement cs = null;
			
    	    try {  
	    	// Parameter 1 receives the function's integer result; 2 to 5 carry the ids, the event
	    	// type and the message. NE_CMD messages get an "NE cmd: " prefix.
	    	cs = db_conn.prepareCall ("begin ? := SSP_log(?,?,?,?); end;");
    		cs.registerOutParameter (1, Types.INTEGER);
		        
    		cs.setInt (2, srq_id);
    		cs.setInt (3, asdl_unid);
    		cs.setString (4, event);
    		if(event.equals("NE_CMD"))
    			cs.setString (5, "NE cmd: " + msg);
    		else	
    			cs.setString (5, msg);

    		cs.execute();
    		
   		// A return code of 0 is taken as success.
   		if(cs.getInt (1) == 0)
   			status = true;
   		else
   			status = false;	

    		try { if (cs != null) cs.close(); }
		catch (Throwable ex) {
			Diagnostic.diag(Diagnostic.PROG, null, 
					"Failed to execute SSP_log for SRQ_ID " +
					srq_id + ", " + ex.getMessage());
		}
    	    } catch (SQLException se) {
		// exception occured as sp execution
		Diagnostic.diag(Diagnostic.PROG, null, 
				"Error: Failed to execute SSP_log for SRQ_ID " +
			  	srq_id + ", " + se.getMessage());
    		Diagnostic.diag(Diagnostic.PROG, null, se);
    	    } finally {
		cs = null;
    	    }
        }

	// logging procedure wraper with arrays
    	private void insertIntoTbl_srq_log_ar (Connection db_conn, int srq_id, int asdl_unid, String[] tarray, String[] earray) throws SQLException {
    	
    	    ARRAY tArray = null;
    	    ARRAY eArray = null;

    	    // bad happened - no connection with DB
    	    if(db_conn == null)
    		return;
    		
    	    boolean status = false; 
    	    CallableStatement cs = null;
    	    	
    		try {
    			// Unlike the parameter order of this method, event types are bound at position 4
    			// and texts at position 5.
    			cs = db_conn.prepareCall ("begin ? := SSP_log_array(?,?,?,?); end;");
				cs.registerOutParameter (1, Types.INTEGER);
				
				cs.setInt (2, srq_id);
				cs.setInt (3, asdl_unid);
				// The descriptors look up the named database collection types on this connection,
				// and the String arrays are converted into those types.
				ArrayDescriptor desct = ArrayDescriptor.createDescriptor("JEVENT_TEXT_ARRAY", db_conn);
		    	ArrayDescriptor desce = ArrayDescriptor.createDescriptor("JSRQ_EVENT_ARRAY", db_conn);
				tArray = new ARRAY(desct, db_conn, tarray);
				eArray = new ARRAY(desce, db_conn, earray);
				cs.setArray (4, eArray);
				cs.setArray (5, tArray);
							
				cs.execute();
			
				if(cs.getInt (1) == 0)
					status = true;
				else
					status = false;

		    	// The statement is closed here only after a successful execute; errors from
		    	// prepare or execute propagate to flushEvents, which decides whether to retry.
		    	try { if (cs != null) cs.close(); }
				catch (Throwable ex) {
					Diagnostic.diag(Diagnostic.PROG, null, "Failed to execute SSP_log for SRQ_ID "
							+ srq_id + ", " + ex.getMessage());
				}
			} finally {	
				cs = null;
				tArray = null;
		 		eArray = null;
		    }		
    	}

	   
    	// logging procedure wraper with arrays    
  	private void SSP_info_parm_n_log_array (Connection db_conn, int srq_id, int asdl_unid, String wo_id, int csdl_seq_no,
	                                        String[] tarray, String[] earray, String[] paramLabels, String[] paramValues,
	                                        String[] paramGroups, String[] paramValueHints) throws SQLException {

	    Diagnostic.diag(Diagnostic.LOW,null, "SSP_info_parm_n_log_array entry srqId:" + srq_id);


    	ARRAY tArray = null;
    	ARRAY eArray = null;
    	ARRAY labelArray = null;
    	ARRAY valueArray = null;
    	ARRAY groupArray = null;
    	ARRAY valueHintArray = null;

    	// With no texts, event types or labels there is nothing to send, so it returns before the
    	// connection check and without the exit trace.
    	if (tarray.length == 0 && earray.length == 0 && paramLabels.length == 0) {
	    	return;
    	}

    	// bad happened - no connection with DB
    	if (db_conn == null) {
    		Diagnostic.diag(Diagnostic.LOW,null, "SSP_info_parm_n_log_array exit");
    		return;
    	}
    	//  Prepare to insert record 
    	CallableStatement cs = null;

    	try {
    		// Eleven placeholders: 1 is the return code, 2 to 4 are the work order, SRQ id and
    		// CSDL sequence, 5 to 7 are labels, values and groups, 8 is the ASDL id, 9 and 10 are
    		// event types and then texts, and 11 is the value hints.
    		cs = db_conn.prepareCall ("begin ? := SSP_info_parm_n_log_array(?,?,?,?,?,?,?,?,?,?); end;");

		    cs.registerOutParameter (1, Types.INTEGER);
		    cs.setString (2, wo_id);            //wo_id
		    cs.setInt (3, srq_id);              //srq_id
		    cs.setInt (4, csdl_seq_no);          //csdl_seq_no


		    ArrayDescriptor desc_lbl = ArrayDescriptor.createDescriptor("PARM_LBL_ARRAY", db_conn);
		    ArrayDescriptor desc_vlu = ArrayDescriptor.createDescriptor("PARM_VLU_ARRAY", db_conn);
		    ArrayDescriptor desc_grp = ArrayDescriptor.createDescriptor("PARM_GRP_ARRAY", db_conn);
		    ArrayDescriptor desc_vlu_hint = ArrayDescriptor.createDescriptor("VLU_HINT_ARRAY", db_conn);
		    labelArray = new ARRAY(desc_lbl, db_conn, paramLabels);
		    valueArray = new ARRAY(desc_vlu, db_conn, paramValues);
		    groupArray = new ARRAY(desc_grp, db_conn, paramGroups);
		    valueHintArray = new ARRAY(desc_vlu_hint, db_conn, paramValueHints);

		    cs.setArray (5, labelArray);        //pi_data_lbl_tb parm label
		    cs.setArray (6, valueArray);        //pi_data_txt_tb parm value 
		    cs.setArray (7, groupArray);        //pi_data_grp_tb parm group
		    cs.setInt (8, asdl_unid);           //pasdl_unique_id
		    ArrayDescriptor desct = ArrayDescriptor.createDescriptor("JEVENT_TEXT_ARRAY", db_conn);
		    	ArrayDescriptor desce = ArrayDescriptor.createDescriptor("JSRQ_EVENT_ARRAY", db_conn);
				tArray = new ARRAY(desct, db_conn, tarray);
				eArray = new ARRAY(desce, db_conn, earray);
		    cs.setArray (9, eArray);            //event type
		    cs.setArray (10, tArray);           // Log messages
		    cs.setArray (11, valueHintArray);   //pi_data_hint_tb parm value hint

		    cs.execute();

		    // A non-zero code is only reported and not thrown, so the caller counts the attempt as
		    // done and does not retry.
		    int retCode = cs.getInt(1);

		    if(retCode != 0) {
			    Diagnostic.diag(Diagnostic.PROG, null, "Error returned from executing " +
					    "SSP_info_parm_n_log_array for SRQ_ID " + srq_id);
		    } else {
			    Diagnostic.diag(Diagnostic.LOW, null, "Successfully executed " +
					    "SSP_info_parm_n_log_array for SRQ ID" + srq_id);
		    }

		} finally {

		    // The close sits in finally so that the statement is released even when execute
		    // throws; the SQLException from execute still reaches the caller.
		    try { if (cs != null) cs.close(); }
		    catch (SQLException ex) {
			    Diagnostic.diag(Diagnostic.PROG, null, "Failed to close statement " +
					    "SSP_ins_parm_n_log_array for SRQ_ID " + srq_id +
					    ", " + ex.getMessage());
		    }

		    cs = null;
		    tArray = null;
		    eArray = null;
		    labelArray = null;
		    valueArray = null;
		    groupArray = null;
		    valueHintArray = null;
		}

	    	Diagnostic.diag(Diagnostic.LOW,null, "SSP_info_parm_n_log_array exit");
    	}
	    
        /**
        @param srq_id - SRQ_ID, integer
        @param msg - message, usually string
        @param event - event type
        */    		    
  	void log(String srq_id, String asdl_unid, String msg, String event) {
  	  	
  	  	// When NE_CMD_LOG_ON is 0 or less, INFO events are dropped before any other check.
  	  	if ( _commandLogOn==false && "INFO".equals(event) ) {
	  		// command logging is switched off: INFO events are not logged
	  		return;
	  	}
	  	
  		if (srq_id == null) {
			return;
		} 
		if (asdl_unid == null) {
			return;
		}
		if (msg == null) {
			return;
		}
		if (event == null) {
			return;
		}
		
		// Non-numeric ids throw NumberFormatException, which is not caught here and reaches the
		// caller.
		int srqid = Integer.parseInt(srq_id);
		int asdlunid = Integer.parseInt(asdl_unid);
		
		// A zero id means there is no request to key on, so the message is dropped.
		if(srqid==0 || asdlunid==0)
			return;

		// These are overwritten on every accepted message, so a batch flush uses the ids of the
		// latest one.
		this.srqid = srqid;
		this.asdlunid = asdlunid;

		// Substitution runs before the cut, so the 1024 limit applies to the replaced text.
		msg = matchNEStringSubResponse(msg);

        	// For example, a 1500-character message keeps its first 1024 characters, while the
        	// diagnostic below prints it in full.
        	LogEvent logEvent = new LogEvent(
			msg.substring(0,msg.length()>1024?1024:msg.length()),
			event);
            	addLogEvent(logEvent);
  	    	Diagnostic.diag(Diagnostic.LOW, null, 
  	    			"Msg logged for SRQ_ID:" + srq_id + ", LOG:" + msg);
  	}

        /**
         * On reaching 30 entries it copies them in order into parallel message and event arrays,
         * removing each one, so the 30th call sends 30 records and leaves the buffer empty.
         */
        private void addLogEvent(LogEvent logEvent) {
                logEvents.add(logEvent);
                int size = logEvents.size();
                if (size >= 30) {
                        String[] msgArray = new String[size];
                        String[] eventArray = new String[size];
                        Iterator iter = logEvents.iterator();
                        int i = 0;
                        while (iter.hasNext()) {
                                LogEvent evt = (LogEvent) iter.next();
                                msgArray[i]       = evt.msg;
                                eventArray[i]       = evt.eventType;
                                i++;
                                iter.remove();
                        }
                        flushEvents(srqid, asdlunid,
                                                msgArray, eventArray);
                        // The ids are cleared so the next accepted message sets them again.
                        srqid = 0;
                        asdlunid = 0;
                }
        }
        
        /**
        @param srq_id - SRQ_ID, integer
        @param msg - message, usually string
        */
  	void log(String srq_id,String asdl_unid, String msg) {
  		// Defaults the event to INFO, which makes it subject to the NE_CMD_LOG_ON switch.
  		log(srq_id, asdl_unid, msg, "INFO");
  	}
  	
  	/***************************************************************************************
  	 * Log file to DB with given event
  	 * @param logfile  - file to log as log message
  	 * @param event    - event type
  	 ***************************************************************************************/
  	   	
  	void log(String srq_id, String asdl_unid, File logfile, String event) {
	
		String          msg     = null;
		BufferedReader  br      = null;
		char[]          kbuf    = null;		  
		
  	    
		try {
		  	// The file is read in chunks of up to 1024 characters, each logged as its own message
		  	// with the same event, so a 2500-character file yields 1024, 1024 and 452 plus the end
		  	// marker.
		  	br      = new BufferedReader(new FileReader(logfile));    	    	
		    	kbuf    = new char[1024];
		  	String 	rstr    = null;
		  	int 	k       = 0,c=0;
		  	
		  	
		  	while ( (c=br.read(kbuf,0,1024)) != -1) {
	  		  msg = new String(kbuf,0,c);
	  		  log(srq_id,asdl_unid,msg,event);
			}
			log(srq_id,asdl_unid,"END OF SWITCH RESPONSE",event);
   
	    	    Diagnostic.diag(Diagnostic.LOW, null, "Saved Resp File:"+logfile.toString() + ", for SRQID:" +srq_id);
    	} catch (Exception e) {
	    	    Diagnostic.diag(Diagnostic.PROG, null, 
	    			    "Exception caught for SRQ_ID:" + srq_id + " :" + e.getMessage());
    		    Diagnostic.diag(Diagnostic.PROG, null, e);
    	}
   	finally {
   		// Close errors are ignored.
   		try { br.close(); } catch(Exception ex){}
   		br = null;
   		kbuf = null;
   	}
    }
    
    /***************************************************************************************
     * Log file to DB as log message (NE_RESP event)
     * @param logfile - file to log as log message
     ***************************************************************************************/
  
    void log(String srq_id, String asdl_unid, File logfile) {
    	// Defaults the event to NE_RESP.
    	log(srq_id, asdl_unid,logfile, "NE_RESP");
    }
    
    private void flushEvents(int srqId, int asdlUnid, String[] tarray, String[] earray) {

        // Null, empty or mismatched arrays and zero ids make it return without any database call
        // or diagnostic.
        if (tarray == null) {
            return;
        }
        if (earray == null) {
            return;
        }

        if (tarray.length == 0) {
            return;
        }

        if (tarray.length != earray.length) {
            return;
        }

        if (srqId == 0) {
            return;
        }

        if (asdlUnid == 0) {
            return;
        }
        
        Connection db_conn = null;
        int retryCount = 0;
        
    	// The count is tested before it is incremented, so there are at most getDBRetryCount()
    	// attempts, and none if that is 0 or less.
    	while (retryCount++ < JInterp.getDBRetryCount()) {

			try {
				db_conn = getConnection();
		        insertIntoTbl_srq_log_ar(db_conn, srqid, asdlunid, tarray, earray);
		        Diagnostic.diag(Diagnostic.LOW, null, "Saved "+tarray.length+" log records for SRQID:" +srqId);
				break;
			}
			catch (SQLRecoverableException e) {
				Diagnostic.diag(Diagnostic.PROG, null, "SQL Recoverable Exception caught for SRQ_ID:"
						+ srqId + " :" + e.getMessage());
				Diagnostic.diag(Diagnostic.PROG, null, e);
			}
			catch (Exception e) {
				Diagnostic.diag(Diagnostic.PROG, null, "Exception caught for SRQ_ID:" + srqId + " :" + e.getMessage());
				Diagnostic.diag(Diagnostic.PROG, null, e);
				break;			
			}
	    	finally {
	    		// Runs for every attempt, so each connection is closed before the refresh or the
	    		// exit.
	    		closeLogConnection(db_conn);
	    	}
        
			// recoverable failure: refresh the connection and retry
			JInterp.refreshDBConnection("SARM");
        };
    }

     void logWithInfoParam(String srq_id, String asdl_unid, String wo_id, String csdl_seq_no,
	                              String[] paramLabels, String[] paramValues, String[] paramGroups,
	                              String[] paramValueHints) {
	                              
                                               
		
        // get event list
        int size = logEvents.size();
        // Drains the whole buffer whatever its size, so empty arrays are passed when nothing is
        // pending.
        String[] msgArray = new String[size];
        String[] eventArray = new String[size];
        Iterator iter = logEvents.iterator();
        int i = 0;
        while (iter.hasNext()) {
                LogEvent evt = (LogEvent) iter.next();
                msgArray[i]       = evt.msg;
                eventArray[i]       = evt.eventType;
                i++;
                iter.remove();
        }	                                            

	    log(srq_id, asdl_unid, wo_id, csdl_seq_no, msgArray, eventArray, paramLabels, paramValues, paramGroups,
	        paramValueHints);
	    // The ids are cleared even when the write was skipped or failed.
	    srqid = 0;
        asdlunid = 0;
    }

	    	
	// insert SRQ events with info parms into DB
	private void log(String srq_id, String asdl_unid, String wo_id, String csdl_seq_no,
	                 String[] tarray, String[] earray, String[] paramLabels, String[] paramValues,
	                 String[] paramGroups, String[] paramValueHints) {
	
   	    // check for invalid asdlunid and srqid and wo_id
		if(srq_id == null) {
			Diagnostic.diag(Diagnostic.LOW, null,
							"srq id is null. Command will not be logged.");
			return;
		}

		if(asdl_unid == null) {
			Diagnostic.diag(Diagnostic.LOW, null,
							"asdl unique id id is null. Command will not be logged.");
			return;
		}

        if(wo_id == null) {
			Diagnostic.diag(Diagnostic.LOW, null,
							"Work order id is null. Command will not be logged.");
			return;
		}

        if(csdl_seq_no == null) {
			Diagnostic.diag(Diagnostic.LOW, null,
							"csdl sequence number is null. Command will not be logged.");
			return;
		}

		int srqid = 0;
		int asdlunid = 0;
		int csdlseqno = 0;

		// Unlike the public log overload, parse failures are caught, reported and end the call.
		try {
			srqid = Integer.parseInt(srq_id);
		} catch (NumberFormatException e) {
			Diagnostic.diag(Diagnostic.PROG, null, "Invalid SRQ ID: " + srq_id);
			return;
		}

		try {
			asdlunid = Integer.parseInt(asdl_unid);
		} catch (NumberFormatException e) {
			Diagnostic.diag(Diagnostic.PROG, null,
						  "Invalid ASDL UNID: " + asdl_unid);
			return;
		}
        try {
			csdlseqno = Integer.parseInt(csdl_seq_no);
		} catch (NumberFormatException e) {
			Diagnostic.diag(Diagnostic.PROG, null,
						  "Invalid CSDL SEQ NO: " + csdl_seq_no);
			return;
		}
		
		// A zero CSDL sequence number is still accepted.
		if(srqid==0 || asdlunid==0) {
			Diagnostic.diag(Diagnostic.LOW, null,
			        "srq id or asdl unique id is 0. Command will not be logged.");
			return;
        }
        
	    Connection db_conn = null;
	    int retryCount = 0;
    	while (retryCount++ < JInterp.getDBRetryCount()) {
    		try {
    			db_conn = getConnection();
	    
    			// truncate info parm values longer than 255 bytes
        		int length = 0;
        		// Values are changed in place, so the caller's array holds the cut text. The
        		// length is measured with the platform default charset. Because this runs again on
        		// each retry, it requires paramLabels to be at least as long as paramValues; a
        		// shorter label array throws and is caught by the generic handler, which ends the
        		// loop.
        		for(int i = 0; i < paramValues.length; i++) {
        			if (paramValues[i] != null) {
        				length = paramValues[i].getBytes().length;
        				if (length > 255) {
        					paramValues[i] = Util.truncateIgnoreIncompleteChars(paramValues[i], 255);
        		   			Diagnostic.diag(Diagnostic.LOW, null,
        		  			"Length of info parm [" + paramLabels[i] + "] exceeds 255 bytes. Truncate it.");
        				}
        			}
        		}

    			// A SQLException thrown inside is handled by the catches below, so
    			// SQLRecoverableException leads to a retry.
    			SSP_info_parm_n_log_array (db_conn, srqid, asdlunid, wo_id, csdlseqno, tarray, earray, paramLabels, paramValues, paramGroups,
	                paramValueHints);
    		
    			Diagnostic.diag(Diagnostic.LOW, null,
    					 "Saved "+tarray.length+" log records and " + paramLabels.length + " return params for SRQID:" + srq_id);
    			break;
    		} catch (SQLRecoverableException e) {
        		Diagnostic.diag(Diagnostic.PROG, null, "SQLRecoverableException caught for SRQ_ID:" + srq_id + " :" + e.getMessage());
        		Diagnostic.diag(Diagnostic.PROG, null, e);
    		} catch (Exception e) {
        		Diagnostic.diag(Diagnostic.PROG, null, "Exception caught for SRQ_ID:" + srq_id + " :" + e.getMessage());
        		Diagnostic.diag(Diagnostic.PROG, null, e);
        		break;
    		} finally {
	    		closeLogConnection(db_conn);
    		}
            // recoverable failure: refresh the connection and retry
            JInterp.refreshDBConnection("SARM");
        }
        Diagnostic.diag(Diagnostic.LOW,null, "collapse log method exit.");
 	}

	/**
	 * Discards the buffered events without writing them and clears the ids.
	 */
	void dropEvents() {
		logEvents = new ArrayList();
 		srqid = 0;
 		asdlunid = 0;
	}
	/**
	 * Takes the time in seconds; an interruption or a negative time is swallowed.
	 */
	void sleepTime(int time) {
		Diagnostic.diag(Diagnostic.LOW,null," Sleep and retry  with sleep time:"+time);		
 		try {
  			Thread.sleep(time * 1000);
 		}catch(Exception ex) {
 		}
	}

	/**
	 * Read once when the class loads; the default is 1, and any value above 0 turns INFO logging
	 * on.
	 */
	private static boolean _commandLogOn =
                    Configuration.getConfig().getIntParam("NE_CMD_LOG_ON", 1)>0? true : false;

	/**
	 * Holds JInterp.UserDefinedNEStringSubstitutionType entries; null means messages are left
	 * unchanged.
	 */
	private List listNEStrSub = null;

    public void setNEStrSub(List list) {
    	listNEStrSub = list;
    }
    
	/**
	 * Applies each rule in list order to the result of the previous one, so rules a→b then b→c
	 * turn "a" into "c". neReplacePattern is used as the replaceAll replacement, so it may refer
	 * to groups.
	 */
	private String matchNEStringSubResponse (String response) {        
		String replaceString = new String(response);
		if (listNEStrSub == null) {	
			return replaceString;   //no replacement
		}
		
		ListIterator iter = listNEStrSub.listIterator();
		
		while (iter != null && iter.hasNext()) {
			JInterp.UserDefinedNEStringSubstitutionType stringSubType = 
				(JInterp.UserDefinedNEStringSubstitutionType)iter.next();
			
			Matcher m = stringSubType.neStrPattern.matcher(replaceString);
			replaceString = m.replaceAll(stringSubType.neReplacePattern);
		}
      
		return replaceString;
	}     
}
