/*
 * Drives a telnet or SSH session to a network element, or, in loopback, fakes one by painting sent
 * text on a virtual screen. connect reads the timeout, loopback and SSH settings, builds the
 * protocol object and the virtual screen, creates a pipe, starts a ReaderThread and logs in. The
 * reader thread copies each chunk from the protocol onto the virtual screen and into the pipe, and
 * readData, read(char[]) and waitfor consume that pipe. A shared timed-out flag and a pipe-read
 * start time let the reader thread cut off a consumer that has waited longer than readTimeout; the
 * pipe is then rebuilt, and every send clears the flag. disconnect stops the reader and drops all
 * per-session objects, so the next connect starts fresh.
 */
package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.protocol.telnet.SshTelnetImpl;
import com.brivanex.activation.protocol.telnet.TelnetException;
import com.brivanex.activation.protocol.telnet.TelnetImpl;
import com.brivanex.activation.protocol.telnet.TelnetInterface;
import com.brivanex.activation.protocol.telnet.TelnetScriptHandler;
import com.brivanex.activation.protocol.virtualscreen.VirtualScreenException;
import com.brivanex.activation.protocol.virtualscreen.VirtualScreenImpl;
import com.brivanex.activation.protocol.virtualscreen.VirtualScreenInterface;
import com.brivanex.activation.server.ASCAppl;
import com.brivanex.activation.server.Configuration;
import com.brivanex.activation.server.Diagnostic;
import com.brivanex.activation.server.Security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketException;
import java.util.Properties;


/** TelnetConnection class.
 *
 * This class provides implementation of StreamConnection interface .
 */

public class TelnetConnection extends NEConnection implements StreamConnection {


    /**
     * Set by connect from SSH_SUPPORT. It picks the protocol implementation and the login path,
     * and controls whether getSecurityInfo fetches credentials.
     */
    private boolean sshIsOn = false;

    /**
     * Held in milliseconds; connect overwrites this and the next two from parameters given in
     * seconds.
     */
    private int openTimeout = 5*1000;
    /**
     * Longest time a consumer may stay blocked on the pipe before the reader thread declares a
     * timeout; waitfor may raise it for one call and defaultreadTimeout puts it back.
     */
    private int readTimeout = 1000;
    private int defaultreadTimeout = 1000;

    /**
     * Raw output stream of the protocol object; every network write goes straight here, and is
     * never routed through the pipe.
     */
    private OutputStream tout  = null;
    /**
     * pout is fed by the reader thread and by local echo, and pin is read by consumers; both are
     * replaced after every timeout.
     */
    private PipedInputStream pin = null;
    private PipedOutputStream pout = null;

    /**
     * The parameter is a count of roughly one-megabyte units, so the default of 1 gives 1 * 1000 *
     * 1024 = 1,024,000 characters as the cap on text collected by one waitfor.
     */
    private static final int MAX_BUFFER_SIZE = Configuration.getConfig().getIntParam("MAX_BUFFER_SIZE", 1)*1000*1024;

    private static final String EMPTY_STRING = "";
    private static final String DUMMY_USER = "dummy";
    private static final String DEFAULT_PROMPT = ">";
    private static final String DEFAULT_LOGIN_PROMPT = "login:";
    private static final String DEFAULT_PASSWORD_PROMPT = "Password:";


    /**
     * Created by connect only when null, so an implementation injected with setTelnetImpl is kept;
     * disconnect clears it.
     */
    private TelnetInterface telnet = null;
    /**
     * Set by the reader thread when a pipe read has waited too long. While it is set, incoming
     * data is discarded instead of piped, until the next send clears it.
     */
    private boolean timedOut = false;
    /**
     * Separate locks guard the start time and the timeout flag; read_mutex allows only one pipe
     * reader at a time.
     */
    private Object pipReadtime_mutex = new Object();
    private Object timedOut_mutex = new Object();
    private Object read_mutex = new Object();
    /**
     * Time at which the current blocking pipe read began, or 0 when no read is in progress;
     * checkTimedout measures from this.
     */
    private long pipReadtime = 0;

    /**
     * Sets the telnet object.
     * @param telinf    TelnetInterface
     */
    public void setTelnetImpl(TelnetInterface telinf){
        // Takes effect only if called before connect, because connect builds its own
        // implementation only when this field is null.
        telnet = telinf;
    }
    /**
     * Gets the telnet object.
     * @return  TelnetInterface
     */
    public TelnetInterface getTelnetImpl(){
        return telnet;
    }

    /**
     * Built lazily by getVirtualScreen and cached until disconnect.
     */
    protected VirtualScreen vs = null;
    private VirtualScreenInterface vsif = null;

    /**
     * Sets the vs object.
     * @param vsint    VirtualScreenInterface
     */
    public void setVSImpl(VirtualScreenInterface vsint){
        // If set before getVirtualScreen runs, it is wrapped instead of a new VirtualScreenImpl;
        // disconnect clears it.
        vsif= vsint;
    }
    /**
     * Gets the vs object.
     * @return  VirtualScreenInterface
     */
    public VirtualScreenInterface getVSImpl(){
        return vsif;
    }


    /**
     * Replaced from VS_TYPE when the virtual screen is built.
     */
    private String ttype =  "vt100";

    private ReaderThread readerThread = null;

    /**
     * These two flags decide where the reader thread delivers data: into the pipe for stream
     * reads, onto the screen, or both.
     */
    private boolean STREAM_ENABLED = true;
    private boolean VIRTUAL_SCREEN_ENABLED = true;
    /**
     * In loopback there is no network, no pipe and no reader thread; sends and writes are only
     * painted on the virtual screen.
     */
    private boolean inLoopback = false;

   /**
    *  Establishes the connection with the Telnet server running on the
    *  specified host :port with current user id and password.
    *  <br>If the Loopback is enabled, there is no attempt to connect to the network element.
    *
    *  @exception ConnectionException in case of login or io failure.
    */

    @Override
    public void connect()  throws  ConnectionException
    {
        String temp_str = null;
        int temp_int=0;
		// Example: OPEN_TIMEOUT "30" gives 30000 ms, "-1" leaves the current value, and a
		// non-number falls back to 5000 ms.
		temp_str = getCommParam("OPEN_TIMEOUT",5);
		try{
			temp_int = Integer.valueOf(temp_str).intValue();
			if (temp_int >= 0) openTimeout = temp_int * 1000 ;
		}catch (Exception ex){
			openTimeout = 5*1000;
		}

        temp_str = getCommParam("READ_TIMEOUT",1);
		try{
			temp_int = Integer.valueOf(temp_str).intValue();
			if (temp_int >= 0) readTimeout = temp_int * 1000 ;
		}catch (Exception ex){
			readTimeout = 1000;
		}
        // Snapshot of the configured value, which waitfor restores after every call.
        defaultreadTimeout = readTimeout;

        String loopback = getCommParam("LOOPBACK_ON");
        // Loopback is on only when the value is exactly "1".
        if (loopback.equals("1")){
            inLoopback = true;
        }else{
            inLoopback = false;
        }

        temp_str = getCommParam("SSH_SUPPORT", "NO");

        // Only the exact, case-sensitive value "YES" turns SSH on.
        if (temp_str.equals("YES")) {
          this.sshIsOn = true;
        } else {
          this.sshIsOn = false;
        }

        if (!inLoopback){
	        if (telnet == null){

              if (!sshIsOn) {
                telnet = new TelnetImpl();
              } else {
                telnet = new SshTelnetImpl();
              }
	        }
        }

        // The screen is built before connecting so the protocol object is wired to it; if it
        // cannot be built, the connection is refused.
        if (getVirtualScreenEnabled()){
            if (getVirtualScreen()==null){
                Diagnostic.diag(Diagnostic.LOW, this, "Could not start the Virtual Screen.");
            	throw new ConnectionException("Could not start the Virtual Screen.");
            }
        }

        // Loopback stops here, before any network connection, pipe or reader thread exists.
        if (inLoopback){
            Diagnostic.diag(Diagnostic.SANE, this, "Loopback: Connected to the host.");
            return;
        }

        try
        {
            // For SSH, getSecurityInfo supplies the user, password and key file looked up in the
            // security store.
            telnet.connect(getAllCommParams(), getSecurityInfo());
            Diagnostic.diag(Diagnostic.LOW, this, "Successfully connected to the host.");

        }
        catch (IOException e)
        {
            Diagnostic.diag(Diagnostic.SANE, this, "Connection failed to the host.");
            throw new ConnectionException(e.getMessage());
        }

        try{
            // Read and write streams
            createPipedStream();
            // A 1-second protocol read timeout makes the reader thread wake up every second, so it
            // can check for stalled consumers and for the stop flag.
            telnet.setReadTimeout(1000);
            tout = telnet.getOutputStream();

			// Start the thread reading from the network element
			readerThread = startReaderThread();

            // Login to the host
            Diagnostic.diag(Diagnostic.LOW, this, "Login the host..");
            // login depends on the reader thread already running, because its waitfor calls read
            // from the pipe that thread fills.
            login();
            if (vs != null) vs.setConnected(true);

            Diagnostic.diag(Diagnostic.LOW, this, "Successfully logged in to the host. ");

        } catch (IOException e){
            throw new ConnectionException(e.getMessage());
        } catch(ConnectionException e){
            // On a login failure, the half-open session is torn down before the exception is
            // passed on.
            try{
                disconnect();
            }catch(Exception ex){
            }
            throw e;
        }
    }

    /**
     * Implements the login/password authenticate  process to the
     * network element.
     *
     * @exception ConnectionException   in case of login failure.
     */
    public void login() throws ConnectionException {

		// In loopback there is nothing to log into.
		if (inLoopback)return;

        String wait_msg = null;
        String n_prompt = null;
        try
        {
            // Plain telnet: wait for the login prompt, send the user, wait for the password
            // prompt, send the password, then wait for the shell prompt. The defaults are user
            // "dummy", an empty password, "login:", "Password:" and ">".
            if (!sshIsOn) {
              String userid = getCommParam("HOST_USERID",DUMMY_USER);
              String password = getCommParam("HOST_PASSWORD",EMPTY_STRING);
              String login_prompt = getCommParam("LOGIN_PROMPT", DEFAULT_LOGIN_PROMPT);
              String password_prompt = getCommParam("PASSWORD_PROMPT", DEFAULT_PASSWORD_PROMPT);
              n_prompt = getCommParam("PROMPT", DEFAULT_PROMPT);

              wait_msg = waitfor(login_prompt);
              Diagnostic.diag(Diagnostic.LOW, this, wait_msg);
              sendln(userid);

              wait_msg = waitfor (password_prompt);
              Diagnostic.diag(Diagnostic.LOW, this, wait_msg);
              sendln(password);

              wait_msg = waitfor (n_prompt);
              Diagnostic.diag(Diagnostic.LOW, this, wait_msg);
              setPrompt(n_prompt);
            }
            else {
              // With SSH, authentication already happened in connect, so only the shell prompt is
              // awaited.
              n_prompt = getCommParam("PROMPT", DEFAULT_PROMPT);
              wait_msg = waitfor (n_prompt);
              Diagnostic.diag(Diagnostic.LOW, this, wait_msg);
                setPrompt(n_prompt);

            }
            Diagnostic.diag(Diagnostic.LOW, this, "Successfully logged in to the network element.");

        }catch(Exception e){
            // Any timeout or I/O error while waiting for a prompt ends up here as a login failure.
            throw new ConnectionException("Login failed: "+ e.getMessage());
        }

    }

    /**
     * Disconnects from the Telnet server
     *
     */
    @Override
    public void disconnect() throws DisconnectException {
        try {
            Diagnostic.diag(Diagnostic.LOW, this, "Disconnecting from the network element.");
            // The return still runs the finally block, so loopback state is cleared as well.
            if (inLoopback){
                Diagnostic.diag(Diagnostic.LOW, this, "Loopback: Disconnection done.");
                return;
            }
            if (readerThread != null) {
              try {
                // The stop flag is set before interrupting; join then waits for the loop to exit,
                // which happens at the latest after its next 1-second protocol read timeout.
                stopReader();
                readerThread.interrupt();
                readerThread.join();
              } catch (Exception ex) {
              }
            }

            // Disconnect the telnet connection
	        try{
	            telnet.disconnect();
	        }catch (Exception ex){}

            // disconnect piped streams
	        try{pout.close();}catch (Exception ex){}
	        try{pin.close();}catch (Exception ex){}

        } catch(Exception e) {
            Diagnostic.diag(Diagnostic.LOW, this, "Error: Disconnection failed: " + e.getMessage());
            throw new DisconnectException("Exception: " + e.getMessage());

        } finally {
            // Clearing every reference makes the next connect build a new protocol object, pipe,
            // reader and screen; implementations injected earlier are dropped too.
            setConnected(false);
            if (vs != null) vs.setConnected(false);

            telnet = null;
            pout = null;
            pin = null;
            vs = null;
            vsif = null;
            pin = null;
            pout = null;
            tout = null;
            readerThread = null;
            telnet = null;
            inr = null;
            Diagnostic.diag(Diagnostic.LOW, this, "Disconnection done.");
        }
    }

    /**
     * Sets the read timeout in milliseconds.
     *
     * @param timeout   read timeout in milliseconds
     * @exception SocketException
     */
    public void setTelnetReadTimeout(int timeout)   throws SocketException   {
        if (inLoopback) return;

        // The new limit lasts only until the next waitfor finishes, because that call restores the
        // value read by connect.
        readTimeout = timeout;
    }
    /**
     * Sends a string to the network element.
     *
     * @exception com.brivanex.activation.protocol.telnet.TelnetException.
     */
    public void send(String cmd) throws TelnetException {
        // Loopback echoes the command onto the screen and logs it; any screen error is ignored.
        if (inLoopback){
            Diagnostic.diag(Diagnostic.LOW, this, "Loopback: Sending ["+ cmd +"]");
            try{
                vs.paint(cmd.getBytes(), cmd.getBytes().length);
                log(cmd, "NE_CMD");

            }catch (Exception e){
            }

            return;
        }

        if (telnet==null) {
            throw new TelnetException("No telnet connection available.");
        }
        try {
            // reset the read timeout flag
            discard();
            // discard runs first so output that answers this command is piped again even after an
            // earlier timeout.
            byte[] arr = cmd.getBytes();
            // local echo
            echoLocal(arr);

            // Local echo goes in first, so the echoed text reaches the screen and pipe before any
            // reply.
            tout.write(arr);

            if (LINE_DIAG_ENABLED){
                dumpLineDiag("TelnetConnection.send", arr, 0 , arr.length);
            }

            log(cmd, "NE_CMD");
        } catch(Exception e) {
            throw new TelnetException(e.getMessage());
        }
    }

    /**
     * Sends a command terminated by line terminator to the network element.
     *
     * @exception com.brivanex.activation.protocol.telnet.TelnetException.
     */
    public void sendln(String cmd) throws TelnetException {
      if (inLoopback){
          Diagnostic.diag(Diagnostic.LOW, this, "Loopback: Sending ["+ cmd +"]");
          try{
            // Loopback paints and logs the text with its newline, while the network path below
            // logs the command without it.
            vs.paint((cmd + "\n").getBytes(), (cmd + "\n").getBytes().length);
            log(cmd+"\n", "NE_CMD");

          }catch (Exception e){
          }
            return;
        }

        if (telnet==null) {
            throw new TelnetException("No network element connection available.");
        }
        try {
            // reset the read timeout flag
            discard();
            // The terminator is a bare LF; echoLocal turns it into CR LF for the screen and the
            // pipe.
            byte[] arr = (cmd + "\n").getBytes();
            // local echo
            echoLocal(arr);

            tout.write(arr);

            if (LINE_DIAG_ENABLED){
                dumpLineDiag("TelnetConnection.sendln", arr, 0 , arr.length);
            }
            log(cmd, "NE_CMD");
        } catch(Exception e) {
            throw new TelnetException(e.getMessage());
        }
    }

    /**
     * Writes array of bytes to the output stream.
     *
     * @exception com.brivanex.activation.protocol.telnet.TelnetException.
     */
    public void send(byte[] b) throws TelnetException {
        // Unlike the String variants, byte sends are not logged as commands on either path.
        if (inLoopback){
            Diagnostic.diag(Diagnostic.LOW, this, "Loopback: Sending ["+ new String(b) +"]");
            try{
                vs.paint(b, b.length);

            }catch (Exception e){
            }


            return;
        }

        if (telnet==null) {
            throw new TelnetException("No network element connection available.");
        }
        try {
            // reset the read timeout flag
            discard();
            // local echo
            echoLocal(b);
            tout.write(b);
            if (LINE_DIAG_ENABLED){
                dumpLineDiag("TelnetConnection.send(byte)", b, 0 , b.length);
            }
        } catch (Exception e) {
            throw new TelnetException(e.getMessage());
        }
    }

    /**
     * volatile so the reader thread sees a stop requested from another thread without locking.
     */
    private volatile boolean readerIsStopped = false;
    private boolean isReaderStopped(){
    	return readerIsStopped;
    }

    /**
     * Stopping the reader also marks the connection and the screen as disconnected.
     */
    private void stopReader(){
    	readerIsStopped = true;
    	setConnected(false);
    	if (vs != null) vs.setConnected(false);
    }

    /**
     * Pumps data from the protocol object to the screen and the pipe, and acts as the watchdog
     * that times out blocked pipe readers.
     */
    class ReaderThread extends Thread {
		@Override
		public void run(){

    	    // Data is moved in chunks of at most 256 bytes.
    	    byte[] buf = new byte[256];
    	    int n=0;
          while(!isReaderStopped()){

            try {

              // With both outputs off nothing is read from the protocol; the thread polls every
              // 100 ms until one is re-enabled.
              if(!getVirtualScreenEnabled() && !getStreamEnabled()){
						Diagnostic.diag(Diagnostic.LOW, this, "Stream and Virtual Screen both are disabled."+
											" Enable at least one of them as currently not reading "+
											" anything from network element port.");

                sleep(100);
                continue;
              }
              try {
                	n = telnet.read(buf);
              } catch (InterruptedIOException e){
                  // A protocol read timeout is the chance to check whether a consumer has been
                  // blocked on the pipe for longer than readTimeout.
                  if (checkTimedout()) {
                    setTimedout(true);
                  	// Closing the writer end wakes the consumer blocked in pin.read, which then
                  	// sees the timeout flag and rebuilds the pipe.
                  	pout.close();
                  }
                  yield();

                  // The stop flag is rechecked here so disconnect does not wait for more data.
                  if (isReaderStopped()) break;
                  continue;
              }

                if(n >= 0){

	                	if (n>0) {

		                    if(LINE_DIAG_ENABLED){
		                        dumpLineDiag("TelnetConnection.TelnetReaderThread", buf, 0, n);
		                    }

                        // Screen painting happens even while the stream is timed out, so the
                        // screen keeps up with the element.
                        if (getVirtualScreenEnabled()) {
                          vs.paint(buf, n);
                        }

		       		    // After a timeout the data is dropped until a send calls discard, so stale
		       		    // output does not reach the next reader.
		       		    if (getStreamEnabled() && !isTimedout()){
		       		    	pout.write(buf, 0, n);
		       		        pout.flush();
		       		    } else {
		       		    	Diagnostic.diag(Diagnostic.LOW, this, "Discard"+ new String(buf, 0, n));
		       		    }
	                	}
	                	yield();

                } else { // n= -1
                    // End of stream from the protocol means the element closed the session;
                    // closing the pipe makes waiting readers see end of stream.
                    stopReader();
		            pout.close();
		            Diagnostic.diag(Diagnostic.LOW, this, "Connection to the network element lost.");
		            break;
                }

	        }catch (VirtualScreenException e){
				// A screen error is only logged, and reading goes on.
				Diagnostic.diag(Diagnostic.SANE, this, e);
	        }catch (IOException e){
				// Any other I/O failure ends the session the same way as end of stream.
				Diagnostic.diag(Diagnostic.KERN, this, e);
				try{pout.close();}catch (Exception ex){};
				stopReader();
	            break;
	        }catch (Exception e ){
				// Unexpected errors are logged and the loop keeps running.
				Diagnostic.diag(Diagnostic.SANE, this, e);
	        }
          }// end of while
          buf = null;
		}
   	}

	/**
	 * Both flags are reset before the thread starts so a reconnect is not stopped or discarding
	 * from the first chunk.
	 */
	private ReaderThread startReaderThread(){
	    // A reconnect starts without the stop and timed-out flags of the previous session.
	    readerIsStopped = false;
	    setTimedout(false);
	    readerThread = new ReaderThread();

	    // The thread is named after the caller's thread to tie its log lines to the session.
	    readerThread.setName(Thread.currentThread().getName()+"-Reader Thread");
	    readerThread.start();

	    return readerThread;
   	}



   	public void setOption(int option, String value) throws TelnetException {
        // Options are passed on only when a real protocol object exists; otherwise the call does
        // nothing.
        if (!inLoopback && telnet != null) {
            telnet.setOption(option, value);
		}
    }

   /**
     * Creates the VirtualScreen object.
     * @return VirtualScreen
     */
    @Override
    public VirtualScreen getVirtualScreen(){
		// Outside loopback the screen needs a protocol object to wire into, so it can only be
		// built once connect has made one.
		if (!inLoopback && telnet == null) {
		    return null;
		}

        if(!getVirtualScreenEnabled()){
            return null;
        }
        // Cached: later calls return the same screen until disconnect clears it.
        if (vs != null) return vs;

        try{
            int    vs_width = 80;
            int    vs_length = 24;

            // Defaults give an 80x24 screen; a non-numeric value throws and is handled below.
            String temp_str =  getCommParam("VS_WIDTH", 80);
            vs_width = (Integer.valueOf(temp_str)).intValue();
            temp_str =  getCommParam("VS_LENGTH",24);
            vs_length = (Integer.valueOf(temp_str)).intValue();


            // An implementation injected with setVSImpl is kept, and the size settings then go
            // unused.
            if (vsif == null)
        	   vsif = new VirtualScreenImpl(vs_width, vs_length);
            vs = new VirtualScreen(vsif, getLog(), inLoopback);
            ttype =  getCommParam("VS_TYPE", "vt100");
            vsif.setTerminalID(ttype);

            // The screen and the protocol object are linked both ways, except in loopback, where
            // there is no protocol object.
            vsif.setProtImpl(telnet);
            if (!inLoopback){
            	telnet.setVirtualScreen(vsif);
            }

       	}catch(Exception e){
            // On any failure both references are cleared so a later call can try again.
            vs = null;
            vsif = null;
            return null;
        }

        return vs;
    }

    /**
	 * Enables or disables the input stream.
	 * Default value is true.
	 * @param enabled
	 */
	public void setStreamEnabled(boolean enabled){
		// Read by the reader thread for each chunk, so a change takes effect on the next chunk it
		// receives.
		STREAM_ENABLED = enabled;
	}
	/**
	 * Returns the state of input stream.
	 * True - if the Input Stream is enabled.
	 * False - if not
	 * @return STREAM_ENABLED
	 */
	public boolean getStreamEnabled(){
		return STREAM_ENABLED;
	}

	/**
	 * Enables or disables the Virtual Screen.
	 * Default value is true.
	 * @param enabled
	 */
	public void setVirtualScreenEnabled(boolean enabled){
        // With both this and the stream disabled, the reader thread stops reading from the
        // element.
        VIRTUAL_SCREEN_ENABLED = enabled;
	}
	/**
	 * Returns the state of Virtual Screen.
	 * True - if the Virtual Screen is enabled.
	 * False - if not
	 * @return VIRTUAL_SCREEN_ENABLED
	 */
	public boolean getVirtualScreenEnabled(){
		return VIRTUAL_SCREEN_ENABLED;
	}

    /**
     * Returns the state of use SSH.
     * True - if ssh should be used
     * False - if not
     * @return sshIsOn
     */
    public boolean sshOn() {
      return sshIsOn;
    }

    private String prompt = null;
    /**
     * Sets the prompt of the network element.
     * @param prompt
     */
    public void setPrompt(String prompt) {
      // login sets this to the PROMPT parameter once the shell prompt has been seen.
      this.prompt = prompt;
    }
    /**
     * Gets the prompt of the network element.
     * @return prompt
     */
    public String getPrompt() {
      return prompt;
    }

	/**
  * Reads strings from the host until one of the matching strings is read.
  * @return String - data read up to the match if found else null.
  * @param searchElements String[]
  * @param wait_delay int
  * @throws TelnetException
  * @throws IOException
  */

    public String waitfor(String[] searchElements, int wait_delay)
  throws TelnetException, IOException{

        // A delay of -1 keeps the current readTimeout; any other value is taken as seconds of idle
        // time allowed between chunks.
        if(wait_delay < -1)
            throw new TelnetException("The specified delay time can not be less then -1");

        // waitfor reads from the pipe, which only gets data while the stream is enabled.
        if (!getStreamEnabled()) {
        	throw new TelnetException("waitfor command can not be executed."+
		 		      " Use setStreamEnabled(boolean) first.");
        }

        // Loopback pretends the first pattern arrived at once and returns it.
        if (inLoopback){
            Diagnostic.diag(Diagnostic.LOW, this, "Loopback: waitfor ["+searchElements[0]+"], Received ["+
               searchElements[0]+"]");
            return searchElements[0];
        }
    // set-up scripted handlers for each element

    TelnetScriptHandler[] handlers;
    // One handler is made per pattern; the first handler to report a match ends the wait.
    handlers = new TelnetScriptHandler[searchElements.length];
    for (int i = 0; i < searchElements.length; i++)
    {
      handlers[i] = new TelnetScriptHandler();
      handlers[i].setup(searchElements[i]);
    }


    int n = 0;
    StringBuffer ret = new StringBuffer();

    byte[] wbuf = new byte[256];

    // Example: a delay of 10 sets readTimeout to 10000 ms. Each readData call restarts the clock,
    // so the wait times out only after 10 s with no data, not after 10 s in total.
    if(wait_delay != -1)
        readTimeout = wait_delay * 1000;

    try{

      while(n > -1) {
        n = readData(wbuf, 0, wbuf.length);
        // A negative count means the pipe was closed without a timeout, which happens when the
        // reader thread has lost the connection.
        if(n < 0){
            throw new IOException("Connection to the network element lost.");
        }

        if(n > 0){
            ret.append(new String(wbuf, 0, n));
            // if one of the handlers match than return.
              for (int i = 0; i < handlers.length; i++) {
                // Each handler is given only the chunk just read, but the return value is all the
                // text gathered since waitfor began, including the match.
                if (handlers[i].match(wbuf, n)) {
                  return ret.toString();
                }
      }
        }

        // Output that keeps coming without a match is bounded here; for example, with the default
        // cap the wait fails after about 1,024,000 characters.
        if(ret.length() > MAX_BUFFER_SIZE ){
            throw new TelnetException( "Data too big. Increase ASAP configuration parameter MAX_BUFFER_SIZE value." );
        }
        Thread.yield();
      }

       return null;

     } catch (InterruptedIOException ex) {
         // readData raises this when the reader thread has declared the pipe read timed out.
         Diagnostic.diag(Diagnostic.PROG, this, "InterruptedIOEException ["+ ex.getMessage()+"] happened.\n"+
                 "Data received from the network element" +
                 "["+ret.toString()+"].");
          if(wait_delay == -1){
            throw new TelnetException("waitfor timed out.");
          } else {
            throw new TelnetException("waitfor timed out after "+wait_delay+" second(s).");
          }

     } catch (IOException ex) {
        Diagnostic.diag(Diagnostic.PROG, this, "IOException ["+ ex.getMessage()+"] happened.\n"+
			"Data received from the network element" +
			"["+ret.toString()+"].");
        // Other I/O errors, such as a lost connection, are logged with the partial data and passed
        // on unchanged.
        throw ex;
     } catch (TelnetException ex) {
        Diagnostic.diag(Diagnostic.PROG, this, "TelnetException ["+ ex.getMessage()+"] happened.\n"+
			"Data received from the network element" +
			"["+ret.toString()+"].");
        throw ex;
     } catch (Exception ex) {
        Diagnostic.diag(Diagnostic.PROG, this, "Exception ["+ ex.getMessage()+"] happened.\n"+
			"Data received from the network element" +
			"["+ret.toString()+"].");
        throw new TelnetException(ex.getMessage());
     } finally {
         // The one-call delay never outlives the call, whether it succeeds or fails.
         readTimeout = defaultreadTimeout;
     }
    }

  public String waitfor(String[] searchElements)
  throws TelnetException, IOException
  {
    // The single-pattern and no-delay overloads all funnel into waitfor(String[], int), with -1
    // meaning the current timeout.
    return waitfor(searchElements, -1);

  }
  public String waitfor(String match)
  throws TelnetException, IOException
  {
    String[] matches = new String[1] ;
    matches[0] = match;
    return waitfor(matches, -1);
  }

  public String waitfor(String match, int wait_delay)
  throws TelnetException, IOException
  {
    String[] matches = new String[1] ;
    matches[0] = match;
    return waitfor(matches, wait_delay);

  }



	/**
     * Returns an InputStream for reading data from the network element port.
     * @return InputStream
     * @throws IOException
     */
    @Override
    public InputStream getInputStream() throws IOException{
        // Loopback has no stream and returns null.
        if (inLoopback){
            Diagnostic.diag(Diagnostic.LOW, this, "Loopback: getInputStream()");
            return null;
        }

        if(telnet == null)
        	throw new IOException( "Could not get the input stream");
        if (!getStreamEnabled()) {
        	throw new IOException("getInputStream() can not be executed."+
		 	     		          " Use setStreamEnabled(boolean) first.");
    	}
        // Returns the protocol object's own input stream, not the pipe that the reader thread
        // fills.
        return telnet.getInputStream();
    }
    /**
     * Returns an OutputStream for writing data to the network element port.
     * @return OutputStream
     * @throws IOException
     */
    @Override
    public OutputStream getOutputStream() throws IOException{

        if (inLoopback){
            Diagnostic.diag(Diagnostic.LOW, this, "Loopback: getOutputStream()");
            return null;
        }
        // tout exists only between a successful connect and disconnect.
        if(tout == null)
        	throw new IOException( "Could not get the output stream");
        return tout;
    }

    private InputStreamReader inr = null;
    private InputStreamReader getInputStreamReader() throws IOException{
        // Built lazily over the current pin; createPipedStream resets it so a new reader is made
        // over the new pipe.
        if (!getStreamEnabled()) { return null;}
        if(inr == null){
           inr = new InputStreamReader(pin);
        }
        return inr;
    }
    /**
	 * Reads up to len bytes of data from input stream into an array of bytes.
	 *
	 * @param b array of bytes to read in to.
	 * @param off start position in buffer
	 * @param len number of bytes to read
	 * @return len number of bytes read.
	 * @throws IOException if an I/O error occurs.
	 */

	@Override
	public int read(byte[] b, int off, int len)
		   throws IOException{

        if (!getStreamEnabled()) {
        	throw new IOException("read can not be executed. "+
		 	     		          "Use setStreamEnabled(boolean) first.");
    	}

        if (inLoopback){
            Diagnostic.diag(Diagnostic.LOW, this, "Loopback: read(byte b[], int off, int len)");
            // Loopback reports len bytes without touching the buffer.
            return len;
        }

        return readData(b, off, len);
    }
	/**
	 * Reads data from input stream into an array of bytes.
	 *
	 * @param b array of bytes to read into
	 * @return number of bytes read.
	 * @throws IOException if an I/O error occurs.
	 */
	public int read(byte[] b) throws IOException{

        if (!getStreamEnabled()) {
        	throw new IOException("read can not be executed. "+
		 	     		          "Use setStreamEnabled(boolean) first.");
    	}

        if (inLoopback){
            Diagnostic.diag(Diagnostic.LOW, this, "Loopback: read(byte b[])");
            return b.length;
        }
        return readData(b, 0, b.length);

    }
/**
	 * Writes inclusively specified subarray of bytes to output stream.
	 *
	 * @param b array of bytes.
	 * @param offset start position in byte array.
	 * @param len number of bytes to write.
	 * @throws IOException if an I/O error occurs.
	 */

  @Override
  public void write(byte[] b, int offset, int len) throws IOException {
      // Nothing to write
      if (b == null || len == 0) {
          return;
      }
      // Bounds are checked before the loopback branch, so bad arguments fail the same way in both
      // modes.
      if ((offset < 0) || (offset > b.length) || (len < 0) ||
          ((offset + len) > b.length)) {
          throw new IndexOutOfBoundsException();
      }

      if (inLoopback){
          Diagnostic.diag(Diagnostic.LOW, this, "Loopback: write(byte b[], int offset, int len)");
          try{
            // The slice is copied because paint takes a buffer and a length, not an offset.
            byte[] ltemp_buf = new byte[len];
            System.arraycopy(b, offset, ltemp_buf, 0, len);
            vs.paint(ltemp_buf, len);
          } catch (Exception e) {
            return;
          }
            return;
      }

      Diagnostic.diag(Diagnostic.LOW, this, "Writing " + len + " bytes.");
      // The copy is used only for local echo; the network gets the original slice.
      byte[] temp_buf = new byte[len];
      System.arraycopy(b, offset, temp_buf, 0, len);

        try {
            // Clears any earlier timeout so the reply to this write is piped.
            discard();
        } catch(Exception e) {
            throw new IOException(e.getMessage());
        }


      // local echo
      echoLocal(temp_buf);

      tout.write(b, offset, len);

    }

    /**
	 * Writes an array of bytes to output stream.
	 *
	 * @param b array of bytes.
	 * @throws IOException if an I/O error occurs.
	 */


	public void write(byte[] b) throws IOException{

    	// A null array is rejected here, whereas write(byte[], int, int) ignores one silently.
    	if (b == null) {
	    	throw new NullPointerException();
    	}

		if (inLoopback){
			Diagnostic.diag(Diagnostic.LOW, this, "Loopback: write(byte b[])");
			try{
            	vs.paint(b, b.length);
            } catch (Exception e) {
            	return;
            }
			return;
        }

        Diagnostic.diag(Diagnostic.LOW, this, "Writing " + b.length + " bytes.");

        try {
          discard();
        } catch(Exception e) {
        	throw new IOException(e.getMessage());
        }

        // local echo
        echoLocal(b);

        tout.write(b);

    }

    /**
	 * Reads up to length characters from input reader in to an array of characters.
	 * @param cbuf array of characters to read into.
	 * @param offset start position in the buffer
	 * @param length number of characters to read
	 * @return number of characters read.
	 * @throws java.io.IOException if an I/O error occurs.
	 */
	@Override
	public int read(char[] cbuf, int offset, int length)
		throws java.io.IOException{

        // Unlike the byte reads, this decodes characters through an InputStreamReader over the
        // pipe.
        if (!getStreamEnabled()) {
            throw new IOException("read can not be executed. "+
                                  "Use setStreamEnabled(boolean) first.");
    	}
        if (inLoopback){
            Diagnostic.diag(Diagnostic.LOW, this, "Loopback: read(char cbuf[], int offset, int length)");
            return length;
        }

        int nread = 0;

        try {
          // Shares read_mutex with readData so only one consumer at a time blocks on the pipe, and
          // the single start time stays meaningful.
          synchronized(read_mutex) {
            setStartTime(System.currentTimeMillis());

            nread = getInputStreamReader().read(cbuf, offset, length);

            // After a timeout the pipe is rebuilt, which also drops the old reader and anything
            // still buffered in it.
            if (isTimedout()) {
              createPipedStream();
              throw new InterruptedIOException("Reading timed out");
            }
            Diagnostic.diag(Diagnostic.KERN, this,"Read "+nread+" characters.");
          }
        } finally {
          // Clearing the start time tells the reader thread that nobody is waiting.
          setStartTime(0);
        }
		return nread;
    }
	/**
	 * Writes a portion of a string to the network element.
	 * @param str string to write
	 * @param off the offset to begin writing
	 * @param len length of data to write
	 * @throws java.io.IOException
	 */

	@Override
	public void write(String str, int off, int len) throws IOException{

	    	// Only a negative length is rejected; an end past the string is clamped.
	    	if (len < 0) {
	        	 throw new IndexOutOfBoundsException();
	     	}
	     int k;
	     // Example: str "hello", off 2, len 10 gives k = 5, so "llo" is written.
	     if ((off + len) > str.length()) {
	     	k = str.length();
	     } else {
	     	k = off+len;
	     }

	     if (inLoopback){
	     	Diagnostic.diag(Diagnostic.LOW, this, "Loopback: write(String str, int off, int len)");
	     	try{
	     	    vs.paint(str.substring( off, k).getBytes(), str.substring( off, k).getBytes().length);
	            log(str.substring( off, k), "NE_CMD");
	     	}catch (Exception e){
             }

            return;
        }

	    // Logs the requested length, which can be larger than the clamped text actually written.
	    Diagnostic.diag(Diagnostic.KERN, this, "Writing " + len + " characters.");


        try {
                discard();
        } catch (Exception e) {
    	    	throw new IOException(e.getMessage());
        }


        // local echo
        echoLocal(str.substring( off, k).getBytes());

        // The clamped substring is echoed, written and logged, in that order.
        tout.write(str.substring( off, k).getBytes());

		log(str.substring( off, k), "NE_CMD");
    }


	/**
	 * Sets the file where data from the screen will be stored.
	 * @param filename
	 * @throws java.lang.Exception
	 */

	@Override
	public void enableScreenDiag(String filename) throws Exception{

        String filePath = null;

        // A missing name, empty text or the literal "NULL" turns screen diagnostics off for this
        // call, with an error logged.
        if (filename == null|| filename.equals("NULL") || filename.equals("")){
            Diagnostic.diag(Diagnostic.SANE, this, "Error: null file name specified for screen diag.");
            return;
        }

         try{
         	File tmp_file = new File(filename);
         	// Relative names go under LOGDIR/ne_logs, created if needed; for example "screen.txt"
         	// with LOGDIR unset becomes "./ne_logs/screen.txt".
         	if (!tmp_file.isAbsolute()) {

            	filePath = System.getProperty("LOGDIR", ".") + "/ne_logs";
		    	File tmp_dir = new File(filePath);

				if (!tmp_dir.exists()){
                	tmp_dir.mkdirs();
				}

				filePath = filePath +"/"+filename;
            } else {
            	filePath = filename;
            }
            vs.enableScreenDiag(filePath);
            Diagnostic.diag(Diagnostic.LOW, this, "SCREEN_DIAG_FILE ["+ filePath +"]");

         }  catch (Exception e)  {
            // Errors, including a missing screen, are logged rather than thrown.
            Diagnostic.diag(Diagnostic.SANE, this, "Error: Failed to open SCREEN_DIAG_FILE ["+ filePath +"], "+ e);
        }
    }


    @Override
    protected void disableScreenDiag() throws  Exception{
    	if (vs != null) vs.disableScreenDiag();
    }

   	// Clears the read timeout flag before new data is sent.
   	private void discard() throws TelnetException {
        // While the stream is disabled nothing is piped, so the flag is left as it is.
        if (!getStreamEnabled())
          return;

        setTimedout(false);
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the pipe and the protocol session if disconnect was never called.
        if (pin != null) pin.close();
        if (pout != null) pout.close();
        if (telnet != null) telnet.disconnect();

        vs = null;
        vsif = null;
        pin = null;
        pout = null;
        tout = null;
        readerThread = null;
        telnet = null;
        inr = null;
    }

    private boolean localEcho = false;
    /**
     * The setting is also forwarded to the screen implementation when one already exists.
     */
    public void setLocalEcho(boolean echo){
      localEcho = echo;
      if (vsif != null){
        vsif.setLocalEcho(echo);
      }
    }

    public boolean getLocalEcho(){
      return localEcho;
    }

    private void echoLocal(byte[] b){

      // Echo happens only when enabled and when at least one output, screen or stream, would
      // receive it.
      if (!getLocalEcho()){
        return;
      }

      if (!getVirtualScreenEnabled() && !getStreamEnabled()){
        return;
      }
      // Twice the input length covers the worst case, where every byte expands to two.
      byte[] temp_buf = new byte[b.length*2];
		int nptr = 0;
		for (int i=0; i<b.length; i++) {
            switch (b[i]) {
                // CR becomes CR NUL and LF becomes CR LF; for example "ab\n" echoes as a, b, CR,
                // LF.
                case 0x0D:
                    temp_buf[nptr++] = (byte)0x0D;
                    temp_buf[nptr++] = (byte)0x00;
                    break;
                case 0x0A:
                    temp_buf[nptr++] = (byte)0x0D;
                    temp_buf[nptr++] = (byte)0x0A;
                    break;
                default:
                    temp_buf[nptr++] = b[i];
	        }
		} // end for
		// Trimmed copy so the screen and the pipe receive exactly nptr bytes.
		byte[] xbuf = new byte[nptr];
		System.arraycopy(temp_buf, 0, xbuf, 0, nptr);
      if (getVirtualScreenEnabled()){
        try{vs.paint(xbuf, nptr);}catch (Exception ex){}
      }
      if (getStreamEnabled()){
        // Writing the echo into the pipe means waitfor sees the sent text too; discard first lets
        // it through after a timeout.
        try{discard();pout.write(xbuf, 0, nptr);pout.flush();}catch (Exception ex){}

		}
    }

    /**
     * Returns an empty set unless SSH is on; lookup or parse errors are logged and give an empty
     * or partial set instead of an exception.
     */
    public Properties getSecurityInfo() {

      Properties secParams = new Properties();

      String neId = null;
      String device = null;
      String secUser = null;
      String secPassword = null;
      String secPKeyFName = null;

      try {

        if (sshIsOn) {

          neId = getNE();
          device = getCommParam("DEVICE", "");
          Diagnostic.diag(Diagnostic.LOW, this, "Device Name = " + device + " NE_ID = " + neId);

          Diagnostic.diag(Diagnostic.LOW, this, "Getting security data...");
          Security sec = ASCAppl.getSecurity();

          // The lookup tries the key for this element and device first, then the element id alone.
          String securDataKey = neId + "@-@" + device;
          String secLogin = sec.getSecureData(securDataKey, Security.CLASS_B_DATA);

          if (secLogin == null) {
            securDataKey = neId;
            secLogin = sec.getSecureData(securDataKey, Security.CLASS_B_DATA);
          }
          if (secLogin == null) {
            throw(
                new IOException("No or wrong security data in control database."));
          }
          Diagnostic.diag(Diagnostic.LOW, this, "Retrieved secure data.");
          Diagnostic.diag(Diagnostic.LOW, this, "Parsing secure data...");

          // Format: user@-@password@-@private key file
          secLogin = secLogin.trim();

          String delim = "@-@";
          int delimLen = delim.length();
          String token = null;
          // Splits on "@-@" into at most three fields, user, password and private key file; for
          // example "a@-@b@-@c" fills all three, while "a@-@b" sets no key file.
          int pos = 1;
          int idxFrom = 0;
          int idxTo = 0;

          while (idxTo != -1) {
            idxTo = secLogin.indexOf(delim, idxFrom);
            if (idxTo != -1) {
              token = secLogin.substring(idxFrom, idxTo);
            }
            else {
              token = secLogin.substring(idxFrom);
            }

            if (pos == 1)
              secUser = token;
            else if (pos == 2)
              secPassword = token;
            else if (pos == 3)
              secPKeyFName = token;

            pos++;
            // When no delimiter is left, idxTo is -1 and the loop ends after this last token.
            idxFrom = idxTo + delimLen;
          }

          // Each field present is trimmed and stored under the key the protocol object reads for
          // it.
          if (secUser != null) {
            secUser = secUser.trim();
            secParams.put("HOST_USERID", secUser);
          }
          if (secPassword != null) {
            secPassword = secPassword.trim();
            secParams.put("HOST_PASSWORD", secPassword);
          }
          if (secPKeyFName != null) {
            secPKeyFName = secPKeyFName.trim();
            secParams.put("PRIV_KEY_FILE", secPKeyFName);
          }
        }
      }
      catch (Exception ex) {
        Diagnostic.diag(Diagnostic.PROG, this, ex);
      }
      return secParams;
    }

    private void createPipedStream() throws IOException {
      // A fresh pipe has no timed-out state and no buffered data; connect and both timeout paths
      // call this.
      pin = new PipedInputStream();
      pout = new PipedOutputStream(pin);
      // A reader over the old pipe would read nothing more.
      inr = null;
    }

    // Reads from the pipe fed by the reader thread; on timeout the pipe is recreated.
    private int readData(byte[] buf, int off, int len) throws IOException {
        int n = 0;
        try {
          synchronized(read_mutex) {
            // The start time marks this read as in progress so the reader thread can measure how
            // long it has blocked.
            setStartTime(System.currentTimeMillis());
            // Blocks until data arrives or the writer end is closed, either by the timeout path or
            // because the connection was lost.
            n = pin.read(buf, off, len);
            setStartTime(0);
            // Data read just before the timeout is logged and then thrown away along with the old
            // pipe.
            if (isTimedout()) {
              if (n > 0) Diagnostic.diag(Diagnostic.LOW, this, " [" + new String(buf,0,n) + "]");
              createPipedStream();
              n = -1;
              throw new InterruptedIOException("Reading timed out");
            }
          }
        } finally {
          // Also clears the start time when the read throws, so the reader thread never times out
          // an idle pipe.
          setStartTime(0);
        }
        return n;
    }

    /**
     * Accessors under a lock because the consumer thread and the reader thread both use these
     * values.
     */
    private void setStartTime(long time) {
      synchronized (pipReadtime_mutex) {
         pipReadtime = time;
      }
    }

    private long getStartTime() {
      synchronized (pipReadtime_mutex) {
         return pipReadtime;
      }
    }

    private boolean isTimedout() {
      synchronized (timedOut_mutex) {
         return timedOut;
      }
    }

    private void setTimedout(boolean timedout) {
      synchronized (timedOut_mutex) {
         timedOut = timedout;
      }
    }

    /**
     * Example: with readTimeout 1000 and a read started 1500 ms ago this returns true; a start
     * time of 0 means no read is waiting, so it returns false.
     */
    private boolean checkTimedout() {
      long startTime = getStartTime();
      if (startTime > 0) {
        if ((System.currentTimeMillis() - startTime) > readTimeout) {
          return true;
        }
      }
      return false;
    }
}
