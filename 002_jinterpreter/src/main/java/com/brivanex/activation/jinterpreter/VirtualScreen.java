package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.protocol.virtualscreen.VirtualScreenException;
import com.brivanex.activation.protocol.virtualscreen.VirtualScreenInterface;
import com.brivanex.activation.server.Configuration;
import com.brivanex.activation.server.Diagnostic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 *
 *    Wraps a VirtualScreenInterface implementation and adds screen and response dumps
 */

public class VirtualScreen {

    private Log log=null;
    private boolean SCREEN_DIAG_ENABLED = false;
    private String SCREEN_DIAG_FILE = null;
    private FileWriter SCREEN_DIAG_FILE_PTR = null;
    private boolean inLoopback = false;
    private VirtualScreenInterface vsImpl = null;
    private boolean neConnectionDown = false;
    /**
     * VSLock is a hand-rolled lock on top of the monitor. Holders may call wait(), which gives up
     * the monitor, so every step that reads or paints vsImpl also waits for this flag to be false.
     * This class never calls notify, so waiters poll every 100 ms.
     */
    private boolean VSLock = false;


    /**
     * Prevents an instance without a VirtualScreenInterface to delegate to.
     */
    private VirtualScreen () {
    }

    public VirtualScreen (VirtualScreenInterface vsif) {
        this(vsif, Log.getLog(), false);
    }

  public VirtualScreen (VirtualScreenInterface vsif, Log log, boolean loopback) {
        try {
            this.log=log;
            this.inLoopback = loopback;
            this.vsImpl = vsif;
            // Failures while clearing are ignored, so construction always succeeds.
            clear();
        } catch (Exception ex) {}
    }

  /**
   * Single-cell read with no VSLock and no connection check.
   */
  public synchronized char get(int row, int column) {
        return vsImpl.get(row, column);
  }

  public synchronized String get(int row, int column, int length) throws VirtualScreenException {
      // A lost connection fails immediately, without waiting for the lock.
      if (neConnectionDown) throw new VirtualScreenException("Connection to the network element lost.");
      while (VSLock) { try{wait(100);} catch(InterruptedException ex){throw new VirtualScreenException(ex.getMessage());} }
      VSLock = true;
      try {
        return vsImpl.get(row, column, length);
      } finally {
        VSLock = false;
      }
  }

  public synchronized String get (int row,
                                     int column,
                                     String wait_string,
                                     int retries,
                                     int retry_interval) throws VirtualScreenException {

        if (wait_string == null) throw new VirtualScreenException ("wait_string is null.");

        // In loopback no screen is read; wait_string is echoed back at once so scripts run without
        // a network element.
        if (inLoopback) {
            Diagnostic.diag(Diagnostic.LOW, this, "Loopback: get [" + wait_string + "], Received [" + wait_string + "]");
            return wait_string;
        }

        retry_interval *= 1000; //Convert to milliseconds

      String rtn_str=null;

      try {
        for (int retry=0; retry<=retries || retries==-1; retry++) {
          if (neConnectionDown) throw new VirtualScreenException("Connection to the network element lost.");

            // This overload does not hold VSLock itself, because get(row, column, length) acquires
            // and releases it on every attempt.
            rtn_str = get(row, column, wait_string.length());

            Diagnostic.diag(Diagnostic.LOW, this, "ASKED: " + wait_string + " RECEIVED: " + rtn_str);
            if (rtn_str.equals(wait_string)) {
              return rtn_str;
            }
            // At least 1 ms: wait(0) would wait for a notify that never comes.
            wait(Math.max(1, retry_interval));

        }//for
      } catch (InterruptedException e) {
        throw new VirtualScreenException("Thread interrupted: " + e.getMessage());
      } catch (VirtualScreenException e) {
        throw (e);
      } catch (Exception e) {
        throw new VirtualScreenException(e.getMessage());
      }

      throw new VirtualScreenException ("Timed out in getting requested string after " + retries + " retries.");

  } //get

  public synchronized String get (String row_str,                          //Absolute or Special Cursor value Absolute / +number / -number
                                     String column_str,                       //Absolute or Special Cursor value Absolute / +number / -number
                                     String wait_string,
                                     int retries,
                                     int retry_interval) throws VirtualScreenException {

        if (wait_string == null) throw new VirtualScreenException ("wait_string is null.");

        if (inLoopback) {
          Diagnostic.diag(Diagnostic.LOW, this, "Loopback: get [" + wait_string + "], Received [" + wait_string + "]");
          return wait_string;
        }

        // Seconds to milliseconds, e.g. 2 becomes 2000. An interval of 0 retries every millisecond.
        retry_interval *= 1000; //Convert to milliseconds/

        char row_op = 0;
        boolean row_cur = false;
        int row = 0;
        int row_offset = 0;
        char col_op = 0;
        boolean col_cur = false;
        int column = 0;
        int column_offset = 0;
        int rows = vsImpl.getRows();
        int cols = vsImpl.getColumns();

        String rtn_str=null;

        //Check arguments and initialize values
        int i=0;

        int retry = 0;
        try {
          char ch = row_str.charAt(i);


          switch (ch) {
            // '*' (-1) means any row. Both '*' scans each whole row for wait_string; a '*' row
            // compares at the fixed column down every row; a '*' column searches the one row.
            case '*': {
              row=-1;
            }  break;
            // A bare "C", or a bad offset such as "C+x", falls back to the cursor position with no
            // offset. An empty or null row_str fails at charAt and is rethrown as
            // VirtualScreenException.
            case 'C':
            case 'c': {
              row_cur = true;
              try {
                row_op = row_str.charAt(1);
                if (row_op == '+' || row_op == '-') row_offset = Integer.valueOf(row_str.substring(2)).intValue();
              } catch (Exception ex) {row_op=0; row_offset=0;}

            } break;
            default: {
              row = Integer.valueOf(row_str).intValue();
              row = checkCord(row, 1, rows);
            } break;
          }


          ch = column_str.charAt(0);
          switch (ch) {
            case '*': {
              column=-1;
            }  break;
            case 'C':
            case 'c': {
              col_cur = true;
              try {
                col_op = column_str.charAt(1);
                if (col_op == '+' || col_op == '-') column_offset = Integer.valueOf(column_str.substring(2)).intValue();
              } catch (Exception ex) {col_op=0; column_offset=0;}
            } break;
            default: {
              column = Integer.valueOf(column_str).intValue();
              column = checkCord(column, 1, cols);
            } break;
          }
        } catch (Exception e) {
          throw new VirtualScreenException(e.getMessage());
        }

        try {
          // retries == -1 retries forever. Otherwise there are retries + 1 reads, so 0 means
          // exactly one read and 3 means four.
          for (retry=0; retry<=retries || retries==-1; retry++) {
            if (neConnectionDown) throw new VirtualScreenException("Connection to the network element lost.");

            //Acquire lock
            while (VSLock) { try{wait(100);} catch(InterruptedException ex){throw new VirtualScreenException(ex.getMessage());} }
            VSLock = true;

            // Cursor targets are recomputed on every retry because the cursor moves as new data is
            // painted. For example, "C+2" with the cursor on row 5 gives row 7, clamped to
            // 1..rows.
            if (row_cur) {
              if (row_op == '+') row = getCursorRow() + row_offset;
              else if (row_op == '-') row = getCursorRow() - row_offset;
              else row = getCursorRow();
              row = checkCord(row, 1, rows);
            }

            if (col_cur) {
              if (col_op == '+') column = getCursorColumn() + column_offset;
              else if (col_op == '-') column = getCursorColumn() - column_offset;
              else column = getCursorColumn();
              column = checkCord(column, 1, cols);
            }

            if (row == -1 && column == -1) {
              for (int k = 1; k <= rows; k++) {
                // Inside the retry loop VSLock is already held, so vsImpl is read directly.
                // Calling this.get(row, column, length) here would spin forever on the flag this
                // thread set.
                rtn_str = vsImpl.get(k, 1, cols);
                int l = rtn_str.indexOf(wait_string);
                if (l != -1) {
                  Diagnostic.diag(Diagnostic.PROG, this, "ASKED: " + wait_string + " RECEIVED: " + rtn_str);
                  VSLock = false;
                  // Only the matched part is returned, not the whole row it was found in.
                  return rtn_str.substring(l, l+wait_string.length());
                }
              }

            } else if (row == -1) {
              for (int n = 1; n <= rows; n++) {
                rtn_str = vsImpl.get(n, column, wait_string.length());
                if (rtn_str.equals(wait_string)) {
                  Diagnostic.diag(Diagnostic.PROG, this, "ASKED: " + wait_string + " RECEIVED: " + rtn_str);
                  VSLock = false; //Release lock
                  return rtn_str;
                }
              }
            }
            else if (column == -1) {
              rtn_str = vsImpl.get(row, 1, cols);
              int l = rtn_str.indexOf(wait_string);
              if (l != -1) {
                Diagnostic.diag(Diagnostic.PROG, this, "ASKED: " + wait_string + " RECEIVED: " + rtn_str);
                VSLock = false; //Release lock
                return rtn_str.substring(l, l+wait_string.length());
              }
            }
            else {
              rtn_str = vsImpl.get(row, column, wait_string.length());
              if (rtn_str.equals(wait_string)) {
                Diagnostic.diag(Diagnostic.PROG, this, "ASKED: " + wait_string + " RECEIVED: " + rtn_str);
                VSLock = false; //Release lock
                return rtn_str;
              }
            }

            Diagnostic.diag(Diagnostic.LOW, this, "ASKED: " + wait_string + " RECEIVED: " + rtn_str);
            VSLock = false; //Release lock
            // The lock is released before waiting because wait() frees the monitor. paint() can
            // then take VSLock and update the screen between retries; otherwise it would spin
            // until this method gave up.
            wait(Math.max(1, retry_interval));
          }
        } catch (InterruptedException e) {
          throw new VirtualScreenException("Thread interrupted: " + e.getMessage());
        } catch (VirtualScreenException e) {
          throw (e);
        } catch (Exception e) {
          throw new VirtualScreenException(e.getMessage());
        } finally {
          // Clearing VSLock in finally also releases it when the loop exits by return or by
          // exception.
          VSLock = false; //Release lock
        }
        throw new VirtualScreenException ("Timed out in getting requested string after " + retries + " retries.");
    } //get


    public synchronized String get (int row,
                                   String column_str,
                                   String wait_string,
                                   int retries,
                                   int retry_interval) throws VirtualScreenException {
        return get(String.valueOf(row), column_str, wait_string, retries, retry_interval);
    } //get

    public synchronized String get (String row_str,
                                   int column,
                                   String wait_string,
                                   int retries,
                                   int retry_interval) throws VirtualScreenException {
        return get(row_str, String.valueOf(column), wait_string, retries, retry_interval);
    } //get

    /**
    *substitute for get (-1, -1...)
    * @param wait_string [String] the string to find in the VS
    * @param retries [int] Number of retries 		for trying to find wait_string in the VS.If set to -1 then this method retries for-ever, else this method retries 'retries' times at an interval of retry_interval seconds.
    * @param retry_interval [int] Interval of sleep (in seconds) between retries
    * @throws VirtualScreenException - Which contains the error string
    */

    public synchronized String get (String wait_string,
                                   int retries,
                                   int retry_interval) throws VirtualScreenException {
        return get("*", "*", wait_string, retries, retry_interval);
    } //get

    /**
    *substitute for get (-1, -1, wait_string, retries, 1)
    * @param wait_string [String] the string to find in the VS
    * @param retries [int] Number of retries	 for trying to find wait_string in the VS.If set to -1 then this method retries for-ever, else this method retries 'retries' times at an interval of 1 second.
    * @throws VirtualScreenException - Which contains the error string
    */
    public synchronized String get (String wait_string,
                                   int retries) throws VirtualScreenException {
        return get("*", "*", wait_string, retries, 1);
    } //get

    /**
    *substitute for get (-1, -1, wait_string, -1, 1)
    * @param wait_string [String] the string to find in the VS
    * @throws VirtualScreenException - Which contains the error string
    */
    public synchronized String get (String wait_string) throws VirtualScreenException {
        return get("*", "*", wait_string, -1, 1);
    } //get


    /**
    *Paints the terminal using the byte stream passed.  Basically feeds the input stream to the terminal
    * @param b_val [byte[]] the byte stream recieved from the terminal
    * @param n [int] the number of bytes to use from b_val
    * @throws VirtualScreenException - Which contains the error string
    */
    public synchronized void paint(byte[] b_val, int n) throws VirtualScreenException {
      // Receiving data marks the network element connection as up again, undoing
      // setConnected(false).
      neConnectionDown = false;
      try {
        while (VSLock) { try{wait(100);} catch(InterruptedException ex){throw new VirtualScreenException(ex.getMessage());} }
        VSLock = true;

        // The screen is painted before either dump is written. The screen dump gets the raw text,
        // escape sequences included, while parseAndDump strips them for the response log.
        vsImpl.paint(b_val, n);
        // The bytes are decoded with the platform default charset.
        String s_val = new String(b_val, 0, n);
        if (SCREEN_DIAG_ENABLED) updateScreenDiag(s_val);
        parseAndDump(s_val);
        VSLock = false;
      } catch (VirtualScreenException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new VirtualScreenException(ex.getMessage());
      } finally {VSLock = false;}

    }


    /**
    *Clears the virtual screen
    * @throws VirtualScreenException - Which contains the error string
    */
    public synchronized void clear() throws VirtualScreenException {
      try {
        //Acquire lock
        while (VSLock) { try{wait(100);} catch(InterruptedException ex){throw new VirtualScreenException(ex.getMessage());} }
        VSLock = true;
        vsImpl.clear();
        VSLock = false;
      } catch (VirtualScreenException e) {
        throw e;
      } catch (Exception e) {
        throw new VirtualScreenException(e.getMessage());
      } finally {VSLock = false;}
    }


    /**
    *Returns the present Row Position of the Cursor
    * @return int [cursorRow] The row position of the cursor
    */
    public synchronized int getCursorRow() {
      return vsImpl.getCursorRow();
    }

    /**
    *Returns the present Column Position of the Cursor
    * @return int [cursorColumn] The column position of the cursor
    */
    public synchronized int getCursorColumn() {
      return vsImpl.getCursorColumn();
    }



    /**
    * Enables Screen Dump to the given file and writes the current screen to it
    * @param filename [String] the filename of the screen dump.
    * @throws VirtualScreenException - Which contains the error string
    */
    public synchronized void enableScreenDiag(String filename) throws VirtualScreenException {

      int rows = vsImpl.getRows();
      int cols = vsImpl.getColumns();

      // The literal text "NULL" is treated like a missing name.
      if (filename == null || filename.equals("NULL") || filename.equals(""))
        throw new VirtualScreenException ("SCREEN_DIAG_FILE is null");

      try {

        // Any earlier dump file is closed first. The new file is opened in append mode, so earlier
        // dumps to the same name are kept.
        disableScreenDiag();

        //Create File pointer
        SCREEN_DIAG_FILE = filename;
        SCREEN_DIAG_FILE_PTR = new FileWriter (SCREEN_DIAG_FILE, true);
        SCREEN_DIAG_ENABLED = true;

        //Dump virtual screen
        char ch;
        StringBuffer sb = null;
        for (int row = 0; row<rows; row++) {
          sb = new StringBuffer();
          for (int column = 0; column<cols; column++) {
            // Screen coordinates are 1-based while the loops are 0-based. This read takes neither
            // VSLock nor the connection check.
            ch = get(row+1, column+1);
            // Unwritten cells read as 0 and are dumped as spaces so that every line keeps its
            // width.
            if (ch == 0) ch = ' ';
            sb.append(ch);
          }
          sb.append("\n");
          SCREEN_DIAG_FILE_PTR.write(sb.toString());
        }
        SCREEN_DIAG_FILE_PTR.flush();

      } catch (VirtualScreenException e) {
        throw e;
      } catch (Exception e) {
        throw new VirtualScreenException(e.getMessage());
      }
    } //enableScreenDiag

    /**
    *Closes the Screen Dump file, if any, and disables Screen Dump
    * @throws VirtualScreenException - Which contains the error string
    */
    public synchronized void disableScreenDiag() throws VirtualScreenException {
      try {
        //Close & Flush File pointer
        if (SCREEN_DIAG_FILE_PTR != null) SCREEN_DIAG_FILE_PTR.close();
        SCREEN_DIAG_FILE_PTR = null;
        SCREEN_DIAG_ENABLED = false;
      } catch (Exception e) {
        throw new VirtualScreenException(e.getMessage());
      }
    } //disableScreenDiag

    /**
    *Appends a string to the Screen Dump file
    * @param str [String] a string that needs to be dumped.
    * @throws VirtualScreenException - Which contains the error string
    */
    private synchronized void updateScreenDiag(String str) throws VirtualScreenException {
      // Called from paint() only when SCREEN_DIAG_ENABLED is true, which is set only after the
      // writer exists.
      if (SCREEN_DIAG_FILE_PTR == null) throw new VirtualScreenException ("Screen Diagnostic error: Screen Diagnostics not ON");
      try {
        SCREEN_DIAG_FILE_PTR.write(str);
        SCREEN_DIAG_FILE_PTR.flush();
      } catch (Exception e) {
        throw new VirtualScreenException("Screen Diagnostic error: " + e.getMessage());
      }
    } //updateScreenDiag

    /***************************** RESPONSE LOG Parser *****************************************/

  protected String RESPONSE_FILE = null;
  protected FileWriter RESP_FILE_PTR = null;
  protected boolean fileOpened = false;
  protected StringBuffer RESP_FILE_BUFFER = null;
  protected String respAppend = null;
  protected String srq_id = "0";
  protected String asdl_unid = "0";

    private final static char ESC   = 0x1b;
    private final static char ENQ   = 0x05;
    private final static char FF    = 0x0c;
    private final static char BS    = 0x08;
    private final static char HT    = 0x09;
    private final static char CR    = 0x0d;
    private final static char LF    = 0x0a;
    private final static char BELL    = 0x07;
    private final static char SO    = 0x0e;
    private final static char SI    = 0x0f;
    private final static char DCS    = 0x90;  //Characters from this up to ESC \ are skipped

    private final static int STATE_DATA = 0; //Data is in this state
    private final static int STATE_ESC = 1;
    private final static int STATE_CSI = 2;
    private final static int STATE_DCS = 3;
    private final static int STATE_CSIQ = 4;
    private final static int STATE_ESCSQR = 5;
    private final static int STATE_SETG0 = 7;
    private final static int STATE_SETG1 = 8;
    private final static int STATE_SETG2 = 9;
    private final static int STATE_SETG3 = 10;
    private final static int STATE_CSI_EX_MARK = 12;

  /**
  * sets the response file parameters
  */
  synchronized void setResponseFileParams(String resp_file, String srq_id, String asdl_unid) {
    // The old writer is closed without writing RESP_FILE_BUFFER, so text not yet flushed for the
    // previous file is discarded.
    RESPONSE_FILE=resp_file;
    try { if (RESP_FILE_PTR!=null) RESP_FILE_PTR.close();} catch (Exception e) {}
    RESP_FILE_PTR=null;
    RESP_FILE_BUFFER=null;
    fileOpened=false;
    this.srq_id = srq_id;
    this.asdl_unid = asdl_unid;
  }

  /**
   * Writes the pending buffer, then closes. Whatever happens, the recording state is reset, so a
   * failed stop still leaves no log active.
   */
  private synchronized void stopResponseDump() throws VirtualScreenException {
      try {
        if (RESP_FILE_PTR != null) {
            RESP_FILE_PTR.write(RESP_FILE_BUFFER.toString());
            RESP_FILE_PTR.flush();
            RESP_FILE_PTR.close();
        }
      } catch (Exception e) {
            Diagnostic.diag(Diagnostic.LOW, this, "stopResponseDump: " + e.getMessage());
            throw new VirtualScreenException (e.getMessage());
      } finally {
        RESP_FILE_PTR = null;
        RESP_FILE_BUFFER = null;
        fileOpened=false;
      }
  }

  public void startResponseLog() throws VirtualScreenException {
    boolean append = true;
    if (respAppend == null) {
      // The setting is read from the configuration once and cached in respAppend. Only the value
      // "0" selects overwrite; anything else, including the default "1", appends.
      respAppend = Configuration.getConfig().getParamValue("RESPONSE_LOG_FILE_APPEND", "1");
      if (respAppend != null && respAppend.equals("0"))
          Diagnostic.diag(Diagnostic.LOW, this, "ASAP.cfg RESPONSE_LOG_FILE_APPEND is 0. Response Log will be overwritten.");
    }
    if (respAppend != null && respAppend.equals("0")) append = false;
    startResponseLog(append);

  }
  /**
  * starts recording every thing on the buffer to the response file.
  * @param append whether to append to an existing response file
  * @throws VirtualScreenException whenever any IO exception happens while file IO, when RESPONSE FILE cannot be opened for writing or when the dump is already active
  */

  public synchronized void startResponseLog(boolean append) throws VirtualScreenException {
    // fileOpened guards against a second start; call stopResponseLog, returnResponseLog or
    // copyResponseLog first.
    if (!fileOpened) {
        try {
            RESP_FILE_PTR=new FileWriter(RESPONSE_FILE, append);
            RESP_FILE_BUFFER=new StringBuffer();
            fileOpened=true;

            Diagnostic.diag(Diagnostic.LOW, this, "Warning: Buffer opened, DUMP started");
            return;
        } catch (Exception e) {
            Diagnostic.diag(Diagnostic.LOW, this, "startResponseLog: " + e.getMessage());
            throw new VirtualScreenException("startResponseLog: " + e.getMessage());
        }
    } else {
        throw new VirtualScreenException("Warning: Response Log Dump Already active to " + RESPONSE_FILE);
    }
  }

  /**
  * stops recording to the RESPONSE_FILE, closes the response file pointer, hands the file to the log and deletes the actual file at the end
  * @throws VirtualScreenException whenever any IO exception happens while file IO or when RESPONSE FILE is not open
  */
  public void returnResponseLog() throws VirtualScreenException {

      File inputFile=null;

      if (!fileOpened) {
          Diagnostic.diag(Diagnostic.LOW, this, "Response File not open.");
          throw new VirtualScreenException("Response File not open");
      }
      try {
          if (RESP_FILE_PTR!= null) {
            // The buffer is written before the file is handed to the log, and the file is deleted
            // afterwards.
            stopResponseDump();

            inputFile=new File(RESPONSE_FILE);
            //Send the file
            log.log(srq_id, asdl_unid, inputFile);

            //Delete the file
            inputFile.delete();

            Diagnostic.diag(Diagnostic.LOW, this, "Info: returnResponseLog done.");
          }
      } catch (Exception e) {
        Diagnostic.diag(Diagnostic.LOW, this, "returnResponseLog: " + e.getMessage());
        throw new VirtualScreenException(e.getMessage());
      }
  }

  /**
  * stops recording to RESPONSE_FILE, closes the response file pointer and copies the response file to the path as specified by the pathname
  * @param pathname the absolute path name where the Response Log is to be copied
  * @throws VirtualScreenException whenever any IO exception happens while file IO or when RESPONSE FILE is not open
  */

  public void copyResponseLog(String pathname) throws VirtualScreenException {

        if (!fileOpened) {
            Diagnostic.diag(Diagnostic.LOW, this, "INFO:Response File not open.");
            throw new VirtualScreenException("Response File not open.");
        }
        try {
            if (RESP_FILE_PTR != null) {
              // Recording stops before copying, so the copy holds everything captured.
              // RESPONSE_FILE is kept, not deleted.
              stopResponseDump();
              FileInputStream fis = new FileInputStream(RESPONSE_FILE);
              FileOutputStream fos = new FileOutputStream(pathname);
              byte buf[] = new byte[1024];
              int i=0;

              while( (i = fis.read(buf)) != -1)
                    fos.write(buf, 0, i);

              fis.close();
              fos.close();

              Diagnostic.diag(Diagnostic.LOW, this, "INFO:copyResponseLog done.");
            }
        } catch (Exception e) {
          Diagnostic.diag(Diagnostic.LOW, this, "copyResponseLog: " + e.getMessage());
          throw new VirtualScreenException("copyResponseLog failed.");
        }
  }

  /**
  * Checks that recording to RESPONSE_FILE is not active
  * and then copies the file, specified by pathname to RESPONSE_FILE
  * @param pathname the absolute path name which is to be copied to RESPONSE_FILE
  * @throws VirtualScreenException whenever any IO exception happens while file IO or when recording is active
  */
  public void loadResponseLog(String pathname) throws VirtualScreenException {

      // Refused while recording, because the copy overwrites RESPONSE_FILE from the start.
      if (RESP_FILE_PTR == null) {
          try {
            FileOutputStream fos = new FileOutputStream(RESPONSE_FILE);
            FileInputStream fis = new FileInputStream(pathname);
            byte buf[] = new byte[1024];
            int i=0;

            while( (i = fis.read(buf)) != -1)
                  fos.write(buf, 0, i);

            fis.close();
            fos.close();
          } catch (Exception e) {
            Diagnostic.diag(Diagnostic.LOW, this, "loadResponseLog 1: " + e.getMessage());
            throw new VirtualScreenException("loadResponseLog failed");
          }
      } else throw new VirtualScreenException("Can NOT perform loadResponseLog while dumping active");
  }

  /**
  * stops recording to RESPONSE_FILE and closes the reponse file pointer
  * @throws VirtualScreenException whenever any IO exception happens while file IO or when recording is already stopped
  */
  public void stopResponseLog() throws VirtualScreenException {

      if (!fileOpened) {
          Diagnostic.diag(Diagnostic.LOW, this, "Response File already stopped.");
          throw new VirtualScreenException("Response File already stopped.");
      }
      try {
          stopResponseDump();
          Diagnostic.diag(Diagnostic.LOW, this, "INFO:stopResponseLog done.");
      } catch (Exception e) {
          Diagnostic.diag(Diagnostic.LOW, this, "stopResponseLog: " + e.getMessage());
          throw new VirtualScreenException("stopResponseLog failed");
      }
  }

  /**
  * returns the virtual screen as a response file.
  * @param fromX starting X of the screen
  * @param fromY starting Y of the screen
  * @param toX ending X of the screen
  * @param toY ending Y of the screen
  * @throws VirtualScreenException whenever any IO exception happens while file IO or if you are trying to return the screen when response log is active
  */
    public void returnVirtualScreen(int fromX, int fromY, int toX, int toY) throws VirtualScreenException {

        if (RESP_FILE_PTR != null) {
          Diagnostic.diag(Diagnostic.LOW, this, "Response log already active.");
          throw new VirtualScreenException("Response log already active.");
        }

        int rows = vsImpl.getRows();
        int cols = vsImpl.getColumns();
        // Coordinates are 1-based and inclusive; X is the column and Y is the row. For example,
        // fromX=1 and toX=80 reads 80 characters from each row from fromY to toY.
        if (fromY<1 || fromY>rows || toY<1 || toY>rows || fromX<1 || fromX>cols || toX<1 || toX>cols || fromY>toY || fromX>toX)
          throw new VirtualScreenException("The coordinates supplied are not proper.");


        File outputFile=null;
        FileWriter out;
        StringBuffer sb = null;

        try {

            outputFile = new File(RESPONSE_FILE);
            // RESPONSE_FILE is overwritten, not appended, then handed to the log and deleted.
            out = new FileWriter(outputFile);
            sb = new StringBuffer(1024);

            while (fromY <= toY) {
              // Each row goes through get(row, column, length), so a lost connection or a held
              // VSLock applies here too.
              sb.append(get(fromY, fromX, toX - fromX + 1) + "\n");
              fromY++;
            }

            out.write(sb.toString());
            out.flush();
            out.close();
            log.log(srq_id, asdl_unid, outputFile);

            outputFile.delete();

            Diagnostic.diag(Diagnostic.LOW, this, "INFO:returnVirtualScreen done.");

        } catch (Exception e) {
            Diagnostic.diag(Diagnostic.LOW, this, "returnVirtualScreen: " + e.getMessage());
            throw new VirtualScreenException("returnVirtualScreen failed.");
        }
    }



    /**
    * Sends the keycode to the VT
    * @param key [int] The integer value that represents the key
    * @param delay [int] The delay in seconds
    * @throws VirtualScreenException - Which contains the error string
    */
    public void sendKey(int key, int delay) throws VirtualScreenException {
      // In loopback only the delay is honoured; nothing is sent.
      if (inLoopback) {
        Diagnostic.diag(Diagnostic.LOW, this, "Loopback: sendKey (sending the key and waiting " + delay + " seconds.)");
        // delay is in seconds.
        try {Thread.sleep(delay*1000);} catch (Exception ex) {}
        return;
      }
      if (neConnectionDown) throw new VirtualScreenException("Connection to the network element lost.");

      vsImpl.sendKey(key, delay);
    }


    /**
     * Clamps a coordinate into [lower, upper], e.g. (0, 1, 24) gives 1 and (30, 1, 24) gives 24.
     */
    private int checkCord(int value, int lower, int upper) {
      if (value < lower) return lower;
      else if (value>upper) return upper;
      return value;
    }


    //Records whether the connection to the network element is up
    public void setConnected(boolean val) {
      // While false, get and sendKey throw until setConnected(true) or the next paint().
      neConnectionDown =  !val;
    }

    public String getResponseFileName() {
      return this.RESPONSE_FILE;
    }

    /**
     * Deletes RESPONSE_FILE even when recording is not active. Afterwards setResponseFileParams is
     * needed before the next start.
     */
    public void deleteResponseFile() {
        try {
          if (RESP_FILE_PTR!= null) {
            stopResponseDump();
          }
        } catch (Exception e) {}
        try {
          if (this.RESPONSE_FILE != null) {
            File respFile = new File(this.RESPONSE_FILE);
            if (respFile.exists()) respFile.delete();
          }
        } catch (Exception ex) {}
        this.RESP_FILE_PTR = null;
        this.RESPONSE_FILE = null;
    }

    /**
     * Deletes the file only when recording is active.
     */
    void removeResponseFile() {
        try {
          if (RESP_FILE_PTR != null) {
            stopResponseDump();
            File resFile = new File(RESPONSE_FILE);
            resFile.delete();
          }
        } catch (Exception e) {}
        RESP_FILE_PTR=null;
        RESPONSE_FILE=null;
    }

	@Override
	protected void finalize() throws Throwable {
    	// Writes any pending response text before the references are dropped.
    	stopResponseDump();
        SCREEN_DIAG_ENABLED=false;
        SCREEN_DIAG_FILE=null;
        SCREEN_DIAG_FILE_PTR=null;
        RESPONSE_FILE = null;
        RESP_FILE_PTR = null;
        RESP_FILE_BUFFER = null;
        fileOpened = false;
        respAppend = null;
        vsImpl = null;
	}



    /**
     * The parser state is a field, so an escape sequence split across two paint() calls is still
     * stripped correctly. It is only touched from paint() while VSLock is held.
     */
    private int vs_state = STATE_DATA;

    //First parse and then send it to the StringBuffer for dumping
    private void parseAndDump(String pstr) throws IOException {
      StringBuffer pres=new StringBuffer();
      char pre_dcs_char = 0;

      for (int i=0; i<pstr.length(); i++) {
        char c = pstr.charAt(i);

        switch (vs_state) {
          case STATE_DATA:   //0: //If state is STATE_DATA
            switch (c) {
              case ESC : vs_state=STATE_ESC;continue;
              case CR : pres.append(c); continue;
              case LF : pres.append(c); continue;
              case HT : pres.append(c); continue;
              case BS : continue;
              case FF : pres.append('\n'); continue;
              case ENQ : continue;
              case DCS : vs_state=STATE_DCS;continue;
              case BELL : continue; //CTRL-G
              case SO : continue; //CTRL-N
              case SI : continue; //CTRL-O
              default :
                if (c == 0) continue;
                pres.append(c);
                continue;
            }

          case STATE_ESC:   //1: //If state is STATE_ESC
            // The state is reset first, so any byte that is not listed ends the escape sequence
            // and is dropped.
            vs_state=STATE_DATA;
            switch (c) {
              case '[' : vs_state=STATE_CSI; continue;
              case 'P' : vs_state=STATE_DCS; continue; //Control Device String
              case '#' : vs_state = STATE_ESCSQR; continue;
              case '(' : vs_state = STATE_SETG0; continue;
              case ')' : vs_state = STATE_SETG1; continue;
              case '*' : vs_state = STATE_SETG2; continue;
              case '+' : vs_state = STATE_SETG3; continue;
              default : continue;
            }

          case STATE_CSI:   //2: //If state is STATE_CSI
            // Digits and ';' keep the sequence open; any other byte is its final byte and is
            // dropped, e.g. ESC [ 1 ; 2 H leaves nothing.
            vs_state=STATE_DATA;
            switch(c) {
              case ';' : vs_state=STATE_CSI; continue;
              case '0' :
              case '1' :
              case '2' :
              case '3' :
              case '4' :
              case '5' :
              case '6' :
              case '7' :
              case '8' :
              case '9' : vs_state=STATE_CSI; continue;
              case '?' : vs_state=STATE_CSIQ;continue;
              case '!' : vs_state=STATE_CSI_EX_MARK; continue;
              default  : continue;
            }

          // pre_dcs_char is local to one call. The closing ESC and backslash must therefore arrive
          // in the same paint() chunk to end the device string.
          case STATE_DCS:   //3: //If state is STATE_DCS
            if ((c == '\\') && (pre_dcs_char == ESC))
              vs_state=STATE_DATA;
            else pre_dcs_char = c;
           continue;

          case STATE_CSIQ:   //4: //If state is STATE_CSIQ
            vs_state=STATE_DATA;
            switch(c) {
              //Not Implemented
              case '0' :
              case '1' :
              case '2' :
              case '3' :
              case '4' :
              case '5' :
              case '6' :
              case '7' :
              case '8' :
              case '9' :
              case ';' : vs_state=STATE_CSIQ;continue;
              default  : continue;
            }

          case STATE_ESCSQR: //5: //If state is STATE_ESCSQR
            vs_state=STATE_DATA;
            continue;

          case STATE_SETG0: //7:
          case STATE_SETG1: //8:
          case STATE_SETG2: //9:
          case STATE_SETG3: //10:
            // These sequences carry one more byte, the character-set designator, which is dropped.
            vs_state=STATE_DATA;
            continue;

          case STATE_CSI_EX_MARK: //12:
            vs_state=STATE_DATA;
            // Only a fresh ESC after "!" starts a new sequence; any other single byte is skipped.
            switch (c) {
              case ESC : vs_state=STATE_ESC; continue;
              default : continue;
            }

          default :
            vs_state=STATE_DATA;
            continue;
        }

      }

      if (RESP_FILE_PTR != null) {
        RESP_FILE_BUFFER.append(pres.toString());
        // Text is held in memory and written once it passes 10000 characters. The rest is written
        // by stopResponseDump().
        if (RESP_FILE_BUFFER.length() > 10000) {
          RESP_FILE_PTR.write (RESP_FILE_BUFFER.toString());
          RESP_FILE_PTR.flush();
          RESP_FILE_BUFFER.setLength(0);
          Diagnostic.diag(Diagnostic.LOW, this, "Info: Response File [" + RESPONSE_FILE + "] updated ");
        }
      }

    }
}
