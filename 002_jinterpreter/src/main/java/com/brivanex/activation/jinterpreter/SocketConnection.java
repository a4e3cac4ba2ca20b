package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.protocol.socket.LoopSocket;
import com.brivanex.activation.protocol.socket.TimedSocket;
import com.brivanex.activation.server.Diagnostic;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Implementation of NE connection that connects to NE over a socket.
 */

public class SocketConnection extends NEConnection implements StreamConnection {

  /**
   * Holds the open socket, or null before connect and after a successful disconnect.
   */
  protected Socket socket;

  /**
   * Recomputed on every connect from LOOPBACK_ON.
   */
  private boolean inLoopback = false;

	// The caller has to assure that mixed read or write from InputStream/OutputStream and read/write(CharBuffer)
	// are not called at the same time from different threads.
	private InputStreamReader inr = null;
	/**
	 * Created lazily on the first character read or write, then reused.
	 */
	private OutputStreamWriter outr = null;

  /**
   * socket open time out, in milliseconds
   */
  private int openTimeout = 5000;

  /**
   * socket read time out, in milliseconds
   */
  private int readTimeout = 1000; // one second


  /**
   * Connects to socket using configuration parameters 'HOST_NAME', 'PORT',
   * 'OPEN_TIMEOUT', 'READ_TIMEOUT', 'LOOPBACK_ON' and optional 'HOST_IPADDR'.
   * If 'HOST_IPADDR' is present, it is used, otherwise 'HOST_NAME' is used.
   *
   * @throws ConnectionException if connection could not be established
   */
  protected void connect() throws ConnectionException {
    // try the mandatory parameters
    String host_name = getCommParam("HOST_NAME");
    // When both HOST_IPADDR and HOST_NAME are set, HOST_IPADDR wins.
    String host_ipaddr = getCommParam("HOST_IPADDR");

    String temp_str = null;
    int temp_int = 0;


    // Either the host name or the IP address is enough to connect.
    if ((host_name == null) && (host_ipaddr == null)) {
      Diagnostic.diag(Diagnostic.SANE, this, "Error: Connection failed: host name or ipaddr not provided.");
      throw new ConnectionException("Can not connect when host name or ipaddr not provided.");
    }

    // try to use an IP address instead of host name
    if (host_ipaddr != null) {
      host_name = host_ipaddr;
      Diagnostic.diag(Diagnostic.PROG, this, "Using IP address in establishing socket connection.");
    }

    int port = 0;

    temp_str = getCommParam("PORT");

    if (temp_str == null) {
      Diagnostic.diag(Diagnostic.SANE, this, "Error: No socket port defined for connection.");
      throw new ConnectionException("No socket port defined for connection.");
    }

    try {
      temp_int = Integer.valueOf(temp_str).intValue();

      // Only ports 1 to 65535 are accepted. This exception is not a NumberFormatException, so it
      // passes through the catch below.
      if ((temp_int <= 0) || (temp_int >= 65536)) {
        Diagnostic.diag(Diagnostic.SANE, this, "Error: Socket port invalid: [" + temp_str + "].");
        throw new ConnectionException("Socket port invalid: [" + temp_str + "].");
      }
    } catch (NumberFormatException ex) {
      Diagnostic.diag(Diagnostic.SANE, this, "Error: Socket port invalid: [" + temp_str + "].");
      throw new ConnectionException("Socket port invalid: [" + temp_str + "].");
    }

    port = temp_int;


    // get socket open timeout parameter
    temp_str = getCommParam("OPEN_TIMEOUT");
    // OPEN_TIMEOUT is given in seconds, so "10" becomes 10000 ms. A negative value is ignored and
    // the field keeps its previous value.
    if (temp_str != null) {
      try {
        temp_int = Integer.valueOf(temp_str).intValue();
        if (temp_int >= 0) {
          openTimeout = temp_int * 1000; // convert to milliseconds
        }
      } catch (Exception ex) {
        // An unparsable value restores the 5000 ms default.
        openTimeout = 5000;
      }
    }

    // get socket read timeout parameter
    temp_str = getCommParam("READ_TIMEOUT");
    if (temp_str != null) {
      try {
        temp_int = Integer.valueOf(temp_str).intValue();
        if (temp_int >= 0) {
          // READ_TIMEOUT is in seconds, so "3" becomes 3000 ms. Per Socket.setSoTimeout, 0 means
          // reads wait without limit.
          readTimeout = temp_int * 1000; // convert to milliseconds
        }
      } catch (Exception ex) {
        readTimeout = 1000;
      }
    }

    // check if need loopback
    String loopback = getCommParam("LOOPBACK_ON");

    // Only the exact string "1" enables loopback. An absent or any other value disables it.
    if ("1".equals(loopback)) {
      inLoopback = true;
    } else {
      inLoopback = false;
    }

    try {
      if (inLoopback) {
        Diagnostic.diag(Diagnostic.SANE, this, "Loopback: Connected successfully to " + host_name + " at port " + port + ".");
        // openTimeout is not passed in loopback mode.
        socket = new LoopSocket(host_name, port);
      } else {
        socket = TimedSocket.getSocket(host_name, port, openTimeout);
      }

      // set new read timeout
      socket.setSoTimeout(readTimeout);
    } catch (Exception ex) {
      Diagnostic.diag(Diagnostic.SANE, this, "Error: Connection failed: " + ex.getMessage());

      // disconnect without exception
      try {
        // Closes any partly created socket. A failure here is swallowed so the caller sees the
        // original cause.
        disconnect();
      } catch (Exception e) {

      }

      throw new ConnectionException("Exception: " + ex.getMessage());
    }
  }

  /**
   * Disconnects from socket.
   *
   * @throws DisconnectException if disconnection failed
   */
  protected void disconnect() throws DisconnectException {
    try {
      if (socket != null) {
        socket.close();
      }

      Diagnostic.diag(Diagnostic.SANE, this, "Disconnected successfully.");
    } catch (Exception ex) {
      Diagnostic.diag(Diagnostic.SANE, this, "Error: Disconnection failed: " + ex.getMessage());
      throw new DisconnectException("Exception: " + ex.getMessage());
    }

    // Reached only when close succeeded. If close throws, the socket reference is kept.
    socket = null;
    inr = null;
    outr = null;
  }

  /**
   * Returns socket object.
   *
   * @return Socket object
   */
  public Socket getSocket() {
    return socket;
  }

  /**
   * Sends bytes to socket.
   *
   * @param b a byte array
   * @throws IOException if there is no active connection
   */
  public void write(byte[] b) throws IOException {


    if (!(isConnected())) {
      throw new IOException("Can not send when there is no connection.");
    }

    Diagnostic.diag(Diagnostic.KERN, this, "Sending " + b.length + " bytes.");

    socket.getOutputStream().write(b);
  }

  /**
   * Reads bytes from socket.
   *
   * @param b a byte array
   * @throws IOException if there is no active connection
   */
  public int read(byte[] b) throws IOException {
    int nread;

    if (!isConnected()) {
      throw new IOException("Can not read when there is no connection.");
    }

    // Returns -1 at end of stream, and that value is logged and returned unchanged.
    nread = socket.getInputStream().read(b);

    Diagnostic.diag(Diagnostic.KERN, this, "Read " + nread + " bytes.");

    return nread;
  }

  /* (non-Javadoc)
   * @see com.brivanex.activation.jinterpreter.StreamConnection#getInputStream()
   */
  public InputStream getInputStream() throws IOException {
    // Returns null rather than throwing while no socket is open.
    if (socket != null) {
      return socket.getInputStream();
    } else return null;
  }

  /* (non-Javadoc)
   * @see com.brivanex.activation.jinterpreter.StreamConnection#getOutputStream()
   */
  public OutputStream getOutputStream() throws IOException {
    if (socket != null) {
      return socket.getOutputStream();
    } else return null;
  }

  /* (non-Javadoc)
	 * @see com.brivanex.activation.jinterpreter.StreamConnection#read(byte[], int, int)
	 */
  public int read(byte[] b, int off, int len) throws IOException {
    int nread;

    if (!isConnected()) {
      throw new IOException("Can not read when there is no connection.");
    }

    nread = socket.getInputStream().read(b, off, len);

    Diagnostic.diag(Diagnostic.KERN, this, "Read " + nread + " bytes.");

    return nread;
  }

  /* (non-Javadoc)
	 * @see com.brivanex.activation.jinterpreter.StreamConnection#write(byte[], int, int)
	 */
  public void write(byte[] b, int off, int len) throws IOException {

    if (!(isConnected())) {
      throw new IOException("Can not send when there is no connection.");
    }

    Diagnostic.diag(Diagnostic.KERN, this, "Writing " + len + " bytes.");

    socket.getOutputStream().write(b, off, len);
  }

  public int read(char[] cbuf, int offset, int length) throws IOException {

    if (!isConnected()) {
      throw new IOException("Can not read when there is no connection.");
    }

    // Decodes with the platform default charset. The reader may take more bytes from the stream
    // than it returns as characters, so later byte reads can miss those bytes.
    int nread = getInputStreamReader().read(cbuf, offset, length);

    Diagnostic.diag(Diagnostic.KERN, this, "Read " + nread + " characters.");

    return nread;
  }

  public void write(String str, int off, int len) throws IOException {

    if (!(isConnected())) {
      throw new IOException("Can not send when there is no connection.");
    }

    Diagnostic.diag(Diagnostic.KERN, this, "Sending " + len + " characters.");

    getOutputStreamWriter().write(str, off, len);
    getOutputStreamWriter().flush();
  }

  private InputStreamReader getInputStreamReader() throws IOException {
    if (inr == null) {
      inr = new InputStreamReader(socket.getInputStream());
    }

    return inr;
  }

  private OutputStreamWriter getOutputStreamWriter() throws IOException {
    if (outr == null) {
      outr = new OutputStreamWriter(socket.getOutputStream());
    }

    return outr;
  }

}
// end of SocketConnection.java
