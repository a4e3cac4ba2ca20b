package com.brivanex.activation.server;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a diagnostic log file.
 */
public class Diagnostic  extends QueueManager implements IShutDownHook {
   /** commons logging, used by the debug hook */
   private static Log log = LogFactory.getLog(Diagnostic.class);

   /** server name */
   private String _serverName="";

   /** Invalid, should never occur */
   public static final int KERN = 0;
   /** Low volume messages */
   public static final int LOW = 1;
   /** Reasonable volume */
   public static final int SANE = 2;
   /** High volume */
   public static final int PROG = 3;

   /** log file name */
   private String _logFile;

   /**
    * Reads LOGDIR, SERVER_NAME and configuration. The constructor is private, so createDiagnostic
    * is the only way to build one. All fields openLogfile reads are set before it runs at the end.
    */
   private Diagnostic(String level) throws IOException {
       super();
       type = DIAG_LOG;
       _linesep = System.getProperty("line.separator");
       _logDir = System.getProperty("LOGDIR",".");
       _serverName= System.getProperty("SERVER_NAME","anonymous");
       _logFile = _serverName + ".diag";
       _echoLogToConsole = Configuration.getConfig().getIntParam("ECHO_CONSOLE",0) > 0;
       _df = new SimpleDateFormat("HHmmss.SSS");
       // calculate maximum file size for one given log
       // default file size is 4 MB
       _maxLogsize = 1048576 * Configuration.getConfig().getIntParam("MAX_DIAG_FILE",4);

       // calculate maximum amount of previous log files
       // smallest amount of files is the default, 1

       int maxDiagFileCount = Configuration.getConfig().getIntParam("DIAG_FILE_COUNT",1);
       // file count > 1 is valid, otherwise default
       if(maxDiagFileCount > 1)
           _maxDiagFileCount = maxDiagFileCount;
       // One slot per rotated file name that is kept. Slots start empty, so the first rollovers
       // delete nothing.
       diagFilesStr = new StringBuffer[_maxDiagFileCount];
       for (int i=0;i<_maxDiagFileCount;i++)
       {
           // Creating a zero size StringBuffer
           diagFilesStr[i] = new StringBuffer();
       }

       setName(_logFile + " Diagnostic");
       setPriority(Thread.MIN_PRIORITY);
       // Daemon, so a waiting queue never keeps the JVM alive. Shutdown goes through the hook
       // registered below.
       setDaemon(true);
       setLevel(level);
       // Opening the file writes the header, so the level and rotation settings must already be in
       // place.
       openLogfile();
       ShutDownHook hook = new ShutDownHook(this);
       Runtime.getRuntime().addShutdownHook(hook);
   }

   public void exitHandler() {
       System.out.println("Diagnostic.exitHandler() : Terminating ...");
       terminate();
   }

   /**
    * Opens or rolls the file LOGDIR/yyyyMMdd/<SERVER_NAME>.diag. A day change closes the writer
    * and empties the rotation slots, so rotation never deletes files from an earlier day.
    */
   private void openLogfile() throws IOException {
       GregorianCalendar cal = new GregorianCalendar();
       String slash = System.getProperty("file.separator");
       SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
       String datestr = formatter.format(cal.getTime());

       String logDirName = _logDir + slash + datestr;
       String logFileName = logDirName + slash + _logFile;
       String oldLogfileNameStr = null;

       //roll over logfile if inspected DOY is different from current
       if (cal.get(Calendar.DAY_OF_YEAR) != _doy) {
               // _doy starts at -1, so the first call always takes this branch. The writer is
               // reopened below because it is left null.
               if(_writer != null) _writer.close();
               _writer = null;
           	// clear all previous StringBuffer file-names
               for (int i=0;i<_maxDiagFileCount;i++)
               {
                   diagFilesStr[i].replace(0,diagFilesStr[i].length(),"");
               }
           diagIndex = 0;
       }

       File logFile = new File(logFileName);

       // if the logfile exceeds a given file-size, the log-file
       // must be renamed and a new log-file must be opened
       if (logFile.exists() && (logFile.length() >= _maxLogsize ))
       {
           // The writer is closed before the rename so the next write goes to a new file.
           if(_writer != null) _writer.close(); _writer = null;
           SimpleDateFormat nowFormatter = new SimpleDateFormat("HHmmss");
           String timestr = nowFormatter.format(new java.util.Date());
           // <hh><mm><ss> will be appended to log-file-name
           // construction of new old-logfile-name
           oldLogfileNameStr = new String(logFileName + "." + timestr);

           // create a temporary file for constructing the file name
           File tempLogfile;
           
           // if a file name is stored in this slot, delete that file
           if(diagFilesStr[diagIndex].length() > 0)
           {
               // create a temporary file for constructing the file name
               tempLogfile = new  File(diagFilesStr[diagIndex].toString());
               // delete file
               boolean isdeleted = tempLogfile.delete();
               if (!isdeleted)
                   System.err.println("Could not remove logfile" + diagFilesStr[diagIndex].toString());
           }
           
           // clear StringBuffer and insert new <logfile_name>.<hhmmss>
           diagFilesStr[diagIndex].replace(0,diagFilesStr[diagIndex].length(),oldLogfileNameStr);
           // Ring over the slots. With DIAG_FILE_COUNT 3, the fourth rollover deletes the file
           // named in slot 0 before reusing it.
           diagIndex = (diagIndex+1) % _maxDiagFileCount;               
           if(!logFile.renameTo(new File(oldLogfileNameStr)))
           {
               System.err.println("Could not move logfile " + logFileName + 
                                  " to " + logFileName + "." + timestr);
           }
       }
       // Reached on the first call, after a day change or after a size rollover. Append mode
       // continues an existing same-day file across restarts, and a new header is written on every
       // open.
       if (_writer == null) {
           _doy = cal.get(Calendar.DAY_OF_YEAR);
           File todaysLogDir =  new File(logDirName);
           if (!todaysLogDir.exists()) todaysLogDir.mkdir();
           String fname = todaysLogDir.toString()+slash+_logFile;
           try {
               _writer = new BufferedWriter(new FileWriter(fname,true));
               header();
           }
           catch (IOException ex) {
               // On failure the writer stays null: messages go only to the console, if echo is on,
               // and the next handle call retries the open.
               System.err.println("Error opening log file " + fname);
           }
       }
   }

   //Last ditch attempt at logging errors
   private void logMsg(String msg) {
       // Flushed after every message, so the file is complete up to the last handled message.
       if (_writer != null) {
           try {
               _writer.write(msg);
               _writer.newLine();
               _writer.flush();
           }
           catch (IOException ex) {
               System.err.println("Couldn't write message [" + msg + "] to log file.");
               System.err.println("Reason: " + ex.toString());
           }
        }
        if(_echoLogToConsole)
             System.out.println(msg);
    }

    /**
    * Write the log file header, including the configuration
    */
    void header() {
         logMsg("***** Example Vendor Division *****");
         logMsg(Configuration.getConfig().toString());
    }

    /**
     * Forwards to commons logging only once a logger exists and only for server names starting
     * with JNEP, in any case.
     */
    protected static void commons_logging_hook(Object caller, String msg){
       if(logger != null){
          if(logger._serverName == null || logger._serverName.length() ==0 ){
             logger._serverName= System.getProperty("SERVER_NAME","anonymous");
          }

          if(logger._serverName.toUpperCase().startsWith("JNEP")){
             log.debug("Class:"+(caller==null?"null":caller.getClass().getCanonicalName())+
                       "  Message:"+msg);
          }
       }
    }
   /**
    * Write an item of diagnostic information to the log file.
    * @param level the diagnostic level
    * @param caller the object calling the method
    * @param msg the diagnostic message
    */

   public static void diag(int level, Object caller, String msg) {

      // Runs before the level filter, so debug logging also sees messages below _logLevel.
      if(log.isDebugEnabled()){
         commons_logging_hook(caller,msg);
      }

      try {
         //write message only if level >= current log level
         if (level < _logLevel) return;

         // Timestamp and thread name are added only once a logger exists.
         String outmsg = ">> ";
         if(logger != null)
            outmsg = outmsg.concat(logger._df.format(new Date()) + ":");
         //append thread id
         if(logger != null)
            outmsg  = outmsg.concat(Thread.currentThread().getName() + ":");
         //append log level- KERN, LOW, SANE
         outmsg  = outmsg.concat(logLevels[level] + ":");
         //append class
         outmsg  = outmsg.concat((caller != null ? caller.getClass().getName() : "<<static>>") + ":" +
               _linesep +
               msg);
         // Messages issued before createDiagnostic are built and then dropped.
         if(logger != null)
            logger.add(outmsg);
      }
      catch(Exception e) {
         // Any failure, including a level outside 0..3 indexing logLevels, ends here and never
         // reaches the caller.
         System.out.println("Diagnostic Exception occured.");
         e.printStackTrace();
      }
   }
   /** Print a stack trace to the log file.
    * @param level log level
    * @param caller object writing log entry
    * @param e exception to print a trace for
    */
   public static void diag(int level, Object caller,Throwable e) {
      //write message only if level >= current log level
      if (level < _logLevel) return;
      // The filter above runs first, so no trace is formatted for suppressed levels.
      StringWriter writer = new StringWriter();
      e.printStackTrace(new PrintWriter(writer));
      diag(level,caller,writer.toString());
   }
   /**
    * Runs on the queue thread. The rollover check precedes every write, and msg may be a block of
    * up to 100 joined messages.
    */
   public void handle(Object obj)  throws IOException {
      String msg = (String)obj;
      openLogfile();         // roll over log, if needed
      logMsg(msg);
   }
   /** Initialize a Diagnostic thread
    * @param level the log level
    * @throws IOException
    */
   public static void createDiagnostic(String level) throws IOException {

      // Only the first call creates the thread. Later calls do nothing, and their level argument
      // is ignored.
      if(logger == null){
         logger = new Diagnostic(level);
         logger.start();
      }
   }
   /** terminate a Diagnostic thread
    */
   public static void terminate() {
      if(logger == null) return;
      synchronized(logger){
         logger.notify();
         logger.interrupt();
      }
      // Waits at most 2000 ms, so this thread adds no more than that to shutdown.
      try {
         logger.join(2000);
      } catch(InterruptedException ex){
      }
   }
   /** Set the level to be used to write log messages
    * @param level the log level - KERN - SANE
    */
   public static void setLevel(String level) {
      // Matched by prefix, so "LOW" finds "LOW ". An unknown name leaves _logLevel unchanged but
      // is still stored in LOG_LEVEL.
      System.setProperty("LOG_LEVEL",level);
      for (int i=0; i<logLevels.length;i++)
         if (logLevels[i].startsWith(level)) {
           _logLevel = i;
           break;
         }
   }
   /**
         Return the log level

        @return one of KERN, LOW, SANE, or PROG
   */
    public static String getLevel() {
      // May return the padded "LOW ".
      return logLevels[_logLevel];
   }
   protected void finalize() throws Throwable {
      if (_writer != null)
         _writer.close();
   }

   private boolean _echoLogToConsole=true;
   private BufferedWriter _writer = null;
   private SimpleDateFormat _df;
   private String _logDir = "";
   private int _doy = -1;
   private int _maxLogsize;
   private int _maxDiagFileCount=1;   
   private static int diagIndex = 0;
   private static StringBuffer[] diagFilesStr = null;

   /**
    * Four characters wide so the level column lines up. Index order matches KERN..PROG.
    */
   private static final String logLevels[]= {
      "KERN",
      "LOW ",
      "SANE",
      "PROG"
   };

   /**
    * Default LOW, so KERN messages are dropped unless the level is set to KERN.
    */
   private static int _logLevel=LOW;
   private static Diagnostic logger=null;
   private static String _linesep="\n";
}
