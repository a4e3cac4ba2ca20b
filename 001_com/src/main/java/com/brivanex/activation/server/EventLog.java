package com.brivanex.activation.server;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Queue thread that writes system events to the database.
 *
 */
public class EventLog extends QueueManager implements IShutDownHook {

   /**
    * Six parameters, set in order in logMsg.
    */
   private static final String sproc = "{call log_event(?,?,?,?,?,?)}";

   /**
    * Column widths. event() cuts longer values to these lengths.
    */
   private static final int applNameLength = 8;
   private static final int classLength    = 14;
   private static final int reasonLength   = 80;
   private static final int typeLength     = 8;

   private int dbEventLogging = 1;

   private static EventLog logger=null;
   private String applName;
   private OpenServerConnection oConn;
   private Connection _con;
   private CallableStatement cstmt;

   private EventLog() throws IOException {
       type = EVENT_LOG;
       // Call the log_event table stored procedure, unless this is set to anything
       // other than 1.
       dbEventLogging = Configuration.getConfig().getIntParam("DB_EVENT_LOG",1);
       applName=System.getProperty("SERVER_NAME","");
       if (applName.length() > applNameLength) {
          Diagnostic.diag(Diagnostic.LOW,null, "Length of reason exceed Max.(" + reasonLength + "): " + applName.length());
          // Keeps only the first 8 characters; a 12-character server name loses its last 4.
          applName = applName.substring(0,applNameLength);
       }
       // create Open Server / Data Server connection for Stored procedures
       String controlServer = System.getProperty("CTRL",null);
       String _user = System.getProperty("CTRL_USER",null);
       String _password = null;
       try {
           _password = ASCAppl.getSecurity().getSecureData(_user, Security.CLASS_A_DATA);
       } catch (SQLException e) {
           Diagnostic.diag(Diagnostic.PROG,this,"Error:Failed to get password for control server [" + _user + "]");
       }
       // Trimmed before it is passed to the connection; empty when it could not be fetched.
       _password = (_password == null) ? "" : _password.trim();

       oConn = new OpenServerConnection(controlServer,_user,_password);
       _con = oConn.getConnection();
       // insert to DB; without a connection cstmt stays null and each event fails in logMsg
       try {
           if (_con != null)
               cstmt = _con.prepareCall(sproc);
       }
       catch (SQLException sqe) {
           Diagnostic.diag(Diagnostic.PROG,this,"Error:SQLException," + sqe.getMessage());
       }

       // Daemon, so queued events do not keep the JVM alive.
       setDaemon(true);
       ShutDownHook hook = new ShutDownHook(this);
       Runtime.getRuntime().addShutdownHook(hook);
   }
   public void exitHandler() {
       System.out.println("EventLog.exitHandler() : Terminating ...");
       try { terminate(); } catch(Exception ex) {}
   }

   //Last ditch attempt at logging errors
   private void logMsg(String[] msgs) {

       // Any DB_EVENT_LOG value other than 1 sends events only to the diagnostic log.
       if(dbEventLogging != 1 ) {
          Diagnostic.diag(Diagnostic.LOW,this,"Event Logging Not Supported:Not Writing Event to Database\n [" + applName + ":" + msgs[0] + ":" + msgs[1] + ":" + msgs[2] + ":" + dbEventLogging + "]");
           return;
       }

          try {
          // Every event is also copied to the diagnostic log at LOW.
          Diagnostic.diag(Diagnostic.LOW,this,"ASAP System Event:" + msgs[2] + "\n" + msgs[1] );
           cstmt.setString(1, applName);
           cstmt.setString(2, msgs[0]);
           cstmt.setString(3, msgs[1]);
           // The fourth parameter is always 0. The sixth carries DB_EVENT_LOG, which is 1 here.
           cstmt.setShort(4, (short)0);
           cstmt.setString(5, msgs[2]);
           cstmt.setInt(6, dbEventLogging);
           cstmt.execute();
           }
           catch (Exception exc) {
           // A failed call drops this event only; the thread keeps serving the queue.
           Diagnostic.diag(Diagnostic.PROG,this,"Error:Exception caught when trying to send Sybase RPC:" + exc.getMessage());
       }
   }

   /** Queue an event for writing to the database.
    * @param eventType the event type
    * @param caller the object raising the event
    * @param msg the reason text
    */
   public static void event(String eventType, Object caller,String msg) {
      try {
         // The thread is created lazily on the first event.
         createEventLog();
      } catch( IOException ex) {
         Diagnostic.diag(Diagnostic.PROG,null,"Error:Could not create EventLog thread " + ex.getMessage());
      }

      String[] outmsg = new String[3];
      String className = caller != null ? caller.getClass().getName() : "<<static>>";
      // Longer than 14 characters: the package is stripped, then the name is cut to 14.
      // "com.brivanex.activation.server.Listener" becomes "Listener"; shorter names keep their
      // package.
      if(className.length() > classLength ) {
         int dot = className.lastIndexOf('.');
         outmsg[0] = className.substring(dot+1,className.length());
         if( outmsg[0].length() > classLength) {
            Diagnostic.diag(Diagnostic.LOW,null, "Length of class name exceed Max.(" + classLength + "): " + outmsg[0].length());
            outmsg[0] = outmsg[0].substring(0,classLength);
         }
      }
      else {
         outmsg[0] = className;
      }

      // Reason is cut to 80 characters and event type to 8 below.
      if ( msg.length() > reasonLength) {
         Diagnostic.diag(Diagnostic.LOW,null, "Length of reason exceed Max.(" + reasonLength + "): " + msg.length());
         outmsg[1] = msg.substring(0,reasonLength);
      }
      else {
         outmsg[1] = msg;
      }
      if ( eventType.length() > typeLength) {
         Diagnostic.diag(Diagnostic.LOW,null, "Length of eventType exceed Max.(" + typeLength + "): " + eventType.length());
         outmsg[2] = eventType.substring(0,typeLength);
      }
      else {
         outmsg[2] = eventType;
      }

      // If creating the thread failed, the event is dropped.
      if(logger != null)
        logger.add(outmsg);
   }
   public void handle(Object obj)  throws IOException {
      String[] msg = (String[])obj;
      logMsg(msg);
   }
   /** Initialize the EventLog thread
    * @throws IOException
    */
   private static void createEventLog() throws IOException {
      if(logger == null){
         logger = new EventLog();
         logger.start();Diagnostic.diag(Diagnostic.LOW,null, "Created EventLog thread ");
      }
   }
   /** terminate the EventLog thread
    */
   public void terminate() {
      // Statement and connection are closed first, then the thread gets at most 2000 ms to end.
      if(logger == null) return;
      synchronized(logger){
         logger.notify();
         logger.interrupt();
      }
      try {
         finalize();
         Diagnostic.diag(Diagnostic.LOW,null, "Terminating EventLog thread");
         logger.join(2000);
      } catch(InterruptedException ex){
      } catch (Throwable ex2){}
   }
   protected void finalize() throws Throwable {
      try {       
          // Errors while closing are ignored so shutdown continues.
          if (cstmt != null)
          {  
               cstmt.close();
          }
         if (oConn != null)
            oConn.close();
         Diagnostic.diag(Diagnostic.LOW,null,"Closing all connections for the EventLog()");
      } catch(Exception except) {}
   }
}
